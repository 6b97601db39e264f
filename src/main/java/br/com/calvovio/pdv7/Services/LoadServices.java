/*
 * Runs a background synchronization of catalog data from the SOAP services at WebTerminal.server
 * into the local SQLite database. Categories come first, then product-category links when
 * multicategoria is set, then products, modification panels and print areas, and finally a WebTask
 * is created. Most steps send the date of the last local change so only newer records come back; a
 * zero Date means a full load. A failed call or fill is appended to LoadError and the run
 * continues. A status of "0" throws and stops all later steps, leaving task null. LoadStatus holds
 * progress text for the screen to poll.
 */
package br.com.calvovio.pdv7.Services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.calvovio.pdv7.WebTask;
import br.com.calvovio.pdv7.WebTerminal;
import br.com.calvovio.pdv7.data.Areas;
import br.com.calvovio.pdv7.data.Categorias;
import br.com.calvovio.pdv7.data.PainelModificacao;
import br.com.calvovio.pdv7.data.ProdutoCategoria;
import br.com.calvovio.pdv7.data.Produtos;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import lib.DataObject;
import lib.Util;
import lib.WebServiceKSoap2;
import lib.WebUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoadServices {

    /**
     * Never reset by Start, so messages from earlier runs stay and new ones are appended after a
     * newline.
     */
    public static String LoadError;
    /**
     * Set to "OK" only when every step finishes without throwing; after a throw it keeps the text
     * of the step that failed.
     */
    public static String LoadStatus;
    /**
     * Set to null at start and assigned only after a full run with no exception.
     */
    public static WebTask task;

    /**
     * Returns at once; all network and database work runs on a new thread that uses the given
     * Context.
     */
    public static void Start(final Context c) {
        LoadStatus = "Preparando...";
        task = null;

        new Thread() {

            @Override
            public void run() {

                try {
                    // A 45-second timeout for large catalog responses; both exit paths put it back
                    // to 5000.
                    WebUtil.TimeOut = 45000;
                    LoadServices.LoadStatus = "Iniciando\n" + WebTerminal.server;
                    syncCategorias(c);
                    if (WebTerminal.multicategoria) syncProdutoCategoriaProduto(c);
                    syncProdutos(c);
                    syncModificacao(c);
                    syncAreas(c);
                    // Reached only when no step threw; errors that were only added to LoadError
                    // still let the task be created.
                    task = new WebTask(c);
                    WebUtil.TimeOut = 5000;
                    LoadServices.LoadStatus = "OK";
                } catch (Exception e) {
                    WebUtil.TimeOut = 5000;
                    // The exception message joins LoadError, and the remaining steps are skipped.
                    addErro(e.getMessage());
                    Log.e(Util.APP, "load() ERRO", e);
                }
                Log.i(Util.APP, "load() END RUN");
            }

        }.start();
    }


    /**
     * Joins messages with newlines: adding "a" then "b" gives "a\nb".
     */
    private static void addErro(String e) {
        if (LoadError == null) LoadError = e;
        else LoadError += "\n" + e;
    }

    private static void syncProdutoCategoriaProduto(Context c) throws Exception {

        LoadStatus = "Relacionando Produtos e Categorias...";

        // Uses the product change date, and this runs before syncProdutos, so it sees the date as
        // it was before this run's products are stored.
        Date d = Produtos.ultimaAlteracao(c);
        // A zero date means no local record exists, so the server is asked for everything.
        if (d.equals(new Date(0))) {
            LoadStatus = "Relacionando Produtos e Categorias....";
        } else {
            LoadStatus = "Relacionando Produtos e Categorias a partir de " + Util.GetDateString(d, Util.dateformatBR) + ".";
        }

        String url = "http://" + WebTerminal.server + "/produto.asmx";
        WebServiceKSoap2 wsk2 = new WebServiceKSoap2(url);

        Dictionary<String, Object> par = new Hashtable<>();
        par.put("dtUltimaVerificacao", Util.GetDateString(d, Util.dateformatSOAP));
        if (wsk2.Invoque("ListarProdutosCategoriaProduto", par)) {
            LoadStatus = "Decodificando XML de produto/Categoria";
            try {
                Document dom = wsk2.getResponseXML();
                // A single descricaoErro tag becomes an exception; the catch below records it
                // without rethrowing, so Start goes on to products.
                NodeList descricaoErroTag = dom.getElementsByTagName("descricaoErro");
                if (descricaoErroTag.getLength() == 1)
                    throw new Exception(descricaoErroTag.item(0).getTextContent());
                NodeList statusTag = dom.getElementsByTagName("status");
                // Only a single status tag whose text is exactly "0" counts as failure.
                if ((statusTag.getLength() == 1) && (statusTag.item(0).getTextContent()).equals("0"))
                    throw new Exception("Erro ao relacionar Produtos e Categorias");

                NodeList produtos = dom.getElementsByTagName("produtos");
                // The text of a single produtos tag is handed to deletarCategoriasProduto before
                // the new links are filled, so existing links for those products are removed
                // first; the database is opened and closed around that call.
                if(produtos.getLength() == 1) {
                    SQLiteDatabase db = SQLiteData.getInstance(c).getWritableDatabase();
                    ProdutoCategoria.deletarCategoriasProduto(db, produtos.item(0).getTextContent());
                    db.close();
                }

                NodeList lista = dom.getElementsByTagName("produtoCategoriaProduto");
                // A false result from Fill is recorded as an error, but the run continues.
                if (!ProdutoCategoria.Fill(c, lista)) {
                    addErro("não foi possível relacionar Produtos e Categorias");
                }
            } catch (Exception e) {
                Log.d("parametro data", d.toString());
                Log.d(e.getMessage(), wsk2.getResponseString());
                addErro("erro no retorno do serviço: " + e.getMessage());
            }
        } else {
            addErro("syncProdutoCategoriaProduto: " + wsk2.getError());
        }
    }
    /**
     * Incremental like the other steps, but the pseudo-category below is written to the database
     * before the server is contacted.
     */
    private static void syncCategorias(Context c) throws Exception {

        LoadStatus = "Analisando Categorias...";

        Date d = Categorias.UltimaAlteracao(c);
        if (d.equals(new Date(0))) {
            LoadStatus = "Sincronizando todas Categorias...";
        } else {
            LoadStatus = "Sincronizando Categorias modificadas a partir de " + Util.GetDateString(d, Util.dateformatBR);
        }

        // Category id 0 is inserted on every run, with availability set to now, whatever the
        // server returns.
        Categorias cat = new Categorias(0, "(Todos Produtos)");
        cat.AlteracaoDisponibilidade = new Date();
        cat.Disponivel = true;
        cat.connect(SQLiteData.getInstance(c));
        cat.insert();
        cat.disconect();

        String url = "http://" + WebTerminal.server + "/produto.asmx";
        WebServiceKSoap2 wsk2 = new WebServiceKSoap2(url);
        Dictionary<String, Object> par = new Hashtable<>();
        par.put("dtUltimaVerificacao", Util.GetDateString(d, Util.dateformatSOAP));
        if (wsk2.Invoque("ListarCategorias", par)) {

            LoadStatus = "Decodificando XML de Categorias";
            Document dom = wsk2.getResponseXML();
            NodeList statusTag = dom.getElementsByTagName("status");
            // This exception is not caught here, so it stops products, modifications and areas.
            if ((statusTag.getLength() == 1) && (statusTag.item(0).getTextContent()).equals("0"))
                throw new Exception("Erro ao carregar categorias");
            NodeList lista = dom.getElementsByTagName("categoria");
            if (!Categorias.fill(c, lista)) {
                addErro("no foi possivel sincronizar as categorias");
            }
        } else {
            addErro("syncCategorias: " + wsk2.getError());
        }
    }

    private static void syncProdutos(Context c) throws Exception {

        LoadStatus = "Analisando Produtos...";

        Date d = Produtos.ultimaAlteracao(c);
        if (d.equals(new Date(0))) {
            LoadStatus = "Sincronizando todos Produtos...";
        } else {
            LoadStatus = "Sincronizando Produtos modificados a partir de " + Util.GetDateString(d, Util.dateformatBR);
        }

        String url = "http://" + WebTerminal.server + "/produto.asmx";
        WebServiceKSoap2 wsk2 = new WebServiceKSoap2(url);
        Dictionary<String, Object> par = new Hashtable<>();
        par.put("dtUltimaVerificacao", Util.GetDateString(d, Util.dateformatSOAP));
        if (wsk2.Invoque("ListarProdutos", par)) {

            LoadStatus = "Decodificando XML de Produtos";
            Document dom = wsk2.getResponseXML();
            // Logs the whole raw response, which can be large on a full load.
            Log.i(Util.APP, wsk2.getResponseString());
            NodeList statusTag = dom.getElementsByTagName("status");
            if ((statusTag.getLength() == 1) && (statusTag.item(0).getTextContent()).equals("0"))
                throw new Exception("Erro ao carregar produtos");
            NodeList lista = dom.getElementsByTagName("produto");
            if (!Produtos.fill(c, lista)) {
                addErro("no foi possivel sincronizar os produtos");
            }
        } else {
            addErro("syncProdutos: " + wsk2.getError());
        }
    }

    /**
     * If an incremental request returns any panel, both modification tables are emptied and the
     * request repeats with a zero date to get the full list. On that second pass the date is zero,
     * so the else branch fills and breaks; the loop therefore runs at most twice. For example, a
     * saved date with 3 panels returned leads to the tables being cleared, d set to 0, and every
     * panel fetched and stored.
     */
    private static void syncModificacao(Context c) throws Exception {

        LoadStatus = "Analisando Modificao...";

        Date d = PainelModificacao.ultimaAlteracao(c);
        if (d.equals(new Date(0))) {
            LoadStatus = "Sincronizando todas Modificações...";
        } else {
            LoadStatus = "Sincronizando a partir de " + Util.GetDateString(d, Util.dateformatBR);
        }

        String url = "http://" + WebTerminal.server + "/produto.asmx";
        WebServiceKSoap2 wsk2 = new WebServiceKSoap2(url);
        do {
            Dictionary<String, Object> par = new Hashtable<>();
            par.put("dtUltimaVerificacao", Util.GetDateString(d, Util.dateformatSOAP));
            if (wsk2.Invoque("ListarPaineisModificacoes", par)) {

                LoadStatus = "Decodificando XML de Modificações";
                Document dom = wsk2.getResponseXML();
                NodeList statusTag = dom.getElementsByTagName("status");
                if ((statusTag.getLength() == 1) && (statusTag.item(0).getTextContent()).equals("0"))
                    throw new Exception("Erro ao carregar modificações");
                NodeList lista = dom.getElementsByTagName("painelModificacao");
                // An incremental response with no panels falls to the else branch and fills with
                // an empty list.
                if (lista.getLength() > 0 && !d.equals(new Date(0))) {
                    d = new Date(0);
                    SQLiteData data = SQLiteData.getInstance(c);
                    DataObject.execute(data, "DELETE FROM PainelModificacao", null);
                    DataObject.execute(data, "DELETE FROM ProdutoModificacao", null);
                } else {
                    if (!PainelModificacao.fill(c, lista)) {
                        addErro("Não foi possivel sincronizar as modificações");
                    }
                    break;
                }
            } else {
                addErro("syncModificacao: " + wsk2.getError());
                // A failed call ends the loop after recording the error.
                break;
            }
        } while(true);
    }

    /**
     * No date is sent, so the print areas are replaced in full on every run.
     */
    private static void syncAreas(Context c) throws Exception {

        LoadStatus = "Lendo Areas de Impressão";

        String url = "http://" + WebTerminal.server + "/AreaImpressao.asmx";
        WebServiceKSoap2 wsk2 = new WebServiceKSoap2(url);
        if (wsk2.Invoque("ListarAreaImpressao", null)) {

            LoadStatus = "Decodificando XML de Areas de Impressão";
            Document dom = wsk2.getResponseXML();
            NodeList statusTag = dom.getElementsByTagName("status");
            if ((statusTag.getLength() == 1) && (statusTag.item(0).getTextContent()).equals("0"))
                throw new Exception("Erro ao carregar reas");
            NodeList lista = dom.getElementsByTagName("areaImpressao");

            LoadStatus = "Memorizando Areas de Impresso";
            SQLiteData data = SQLiteData.getInstance(c);
            // The table is cleared before Fill, so afterwards it holds only rows taken from this
            // response.
            DataObject.execute(data, "DELETE FROM Areas", null);
            if (!Areas.Fill(c, lista)) addErro("no foi possivel sincronizar as reas de impresso");

        } else {
            addErro("syncAreas: " + wsk2.getError());
        }
    }
}
