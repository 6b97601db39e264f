/*
 * Keeps the product catalogue in the local SQLite Produtos table in step with the server and shows
 * it in a product grid. fill receives one XML element per product and hands each element's
 * children to updateInsertDelete. That method builds a Produtos, then deletes, inserts or updates
 * it along with its translations. In menu (CARDAPIO) mode it also queues the product's image URLs
 * in the static URLs map. fill then downloads those images on a pool of five threads, each using
 * CarregarImagemProdutoAsync, and stores the local file names. Static counters feed a progress
 * text, and bindView draws each grid cell from the stored row, loading the thumbnail from disk or
 * through Picasso.
 */
package br.com.calvovio.pdv7.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calvovio.pdv7.IPDV7main;
import br.com.calvovio.pdv7.Idioma;
import br.com.calvovio.pdv7.R;
import br.com.calvovio.pdv7.Services.LoadServices;
import br.com.calvovio.pdv7.TipoPDV;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.AdapterData;
import lib.BitmapUtil;
import lib.CustomLayout;
import lib.DataObject;
import lib.IAdapterItem;
import lib.Util;
import lib.WebUtil;
import lib.annotations.Ignorar;
import lib.annotations.PK;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A product row. Its public instance fields are what load fills and what insert and update write
 * back. It is also the grid item type used by getAdapter and bindView.
 */
@SuppressLint("DefaultLocale")
public class Produtos extends DataObject implements IAdapterItem {

    /**
     * Base folder for product images: the external storage path plus Util.Path. It is the same
     * value as mCaminho in the downloader, so files the downloader writes are found here by
     * imagemThumbLocal and semImagem.
     */
    @Ignorar
    private static final String cRoot = Environment.getExternalStorageDirectory().getPath() + Util.Path;
    /**
     * Image URLs waiting to be downloaded, keyed by idProduto. updateInsertDelete fills it during
     * the parsing stage of fill, before any download task starts. The worker threads in fill then
     * only read from it.
     */
    @Ignorar
    private static final SparseArray<ImageHelper> URLs = new SparseArray<>();
    /**
     * Picasso targets keyed by ImageView id. Each bindView callback removes its own entry once it
     * has finished, whether the load succeeded or failed.
     */
    @Ignorar
    private static final SparseArray<Target> mTargets = new SparseArray<>();
    /**
     * Primary key of the row. equals and hashCode compare only this value.
     */
    @PK
    public int idProduto;
    public int idCategoria;
    public int idTipoProduto;
    public String produto;
    public String descricao;
    public String texto;
    public double valor;
    /**
     * Second and third unit prices, read from valorUnitario2 and valorUnitario3. bindView shows
     * only valor.
     */
    public double ValorUnitario2;
    public double ValorUnitario3;
    /**
     * Full http URL built in updateInsertDelete from WebTerminal.server and the relative path sent
     * by the server. It is an empty string when the server sends none.
     */
    public String imagem;
    /**
     * File name relative to cRoot, set after a successful download. Every sync resets it to ""
     * before saving.
     */
    public String imagemLocal;
    public String imagemThumb;
    /**
     * File name of the thumbnail relative to cRoot. It is written either by fill's download stage
     * or by bindView's Picasso callback.
     */
    public String imagemThumbLocal;
    /**
     * Chooses between the active and inactive text views in bindView.
     */
    public boolean disponivel;
    public boolean AssistenteModificacoes;
    /**
     * Change time of the row. The static ultimaAlteracao method returns the largest of these.
     */
    public Date ultimaAlteracao;
    public Date ultimaDisponibilidade;
    /**
     * Comma-separated panel ids such as "3,7". getPaineisModificacoes parses them into a list, and
     * extractPaineis uses that list.
     */
    public String idsPaineisModificacoes;
    /**
     * Comma-separated print-area ids in the same format, parsed by getAreas.
     */
    public String idsAreas;
    public String exibicaoPainelModificacao;
    public int idProdutoPai;
    public List<PainelModificacao> listaPainelModificacaoObj;
    /**
     * File name under cRoot used when a thumbnail fails to load. An empty value means no fallback
     * image is shown.
     */
    @Ignorar
    private static String semImagem = "";
    /**
     * When false, bindView leaves text and background colours as the layout defines them.
     */
    @Ignorar
    private static boolean useDefaultColors = true;

    /**
     * Told to show and hide an interrupt button around fill's download stage. fill sets it to null
     * before returning, so a new listener must be assigned before each fill.
     */
    public static ProdutosInteraction listener;

    /**
     * Used by every static helper here, which then connect and load the row.
     */
    public Produtos() {
    }

    /**
     * Because idProduto is assigned twice, the idProdutoFinal argument is the value that ends up
     * in idProduto. ultimaAlteracao is stamped with the current time.
     */
    public Produtos(int idProduto, String produto, int idProdutoFinal, double valor) {
        this.idProduto = idProduto;
        this.produto = produto;
        this.idProduto = idProdutoFinal;
        this.valor = valor;
        this.ultimaAlteracao = new Date();
    }

    /**
     * Builds the product's modification panels from the database. For each id from
     * getPaineisModificacoes it loads the panel and fills its items. Ids with no stored panel are
     * skipped, so the result can be shorter than the id list, or empty.
     */
    public static List<PainelModificacao> extractPaineis(Context context, Produtos prod) {
        SQLiteData db = SQLiteData.getInstance(context);
        List<PainelModificacao> result = new ArrayList<>();
        for (int idPaineis : prod.getPaineisModificacoes()) {
            PainelModificacao pm = new PainelModificacao();
            pm.connect(db);
            if (pm.load(idPaineis)) {
                pm.fillProdutoModificacao(context);
                for (ProdutoModificacao pmm : pm.produtoModificacaoList) {
                    // Pre-selects each item whose default is positive. For example,
                    // SelecionadoPadrao 1 gives true and 0 gives false.
                    pmm.SelecionadoItem = pmm.SelecionadoPadrao > 0;
                }
                result.add(pm);
            }
        }
        return result;
    }

    /**
     * Progress counter shared by updateCurrent and the image workers. It is reset by fill before
     * each stage.
     */
    @Ignorar
    private static int current;
    /**
     * Denominator of the progress text: first the number of product elements, then the number of
     * queued image sets.
     */
    @Ignorar
    private static int total;
    @Ignorar
    private static int requested;
    /**
     * Counts only thumbnail load failures in bindView, for the log message.
     */
    @Ignorar
    private static int received;
    /**
     * Read by the image workers in fill. Once it is true they stop counting and shut the pool
     * down. This class only reads it.
     */
    @Ignorar
    public static boolean interrompido;

    /**
     * Synchronized on the class so concurrent callers do not lose increments. The percentage is
     * computed in double: current 3 of total 8 gives 300 / 8.0 = 37.5, shown as "37.5%".
     */
    private synchronized static void updateCurrent() {
        current++;
        LoadServices.LoadStatus = String.format("Atualizando produto %d de %d (%.1f%%)", current, total, current * 100 / (double) total);
    }

    /**
     * Same as updateCurrent but for the download stage. It stops advancing once interrompido is
     * set.
     */
    private synchronized static void updateCurrentImage() {
        if (interrompido) {
            return;
        }
        current++;
        LoadServices.LoadStatus = String.format("Baixando imagem %d de %d (%.1f%%)", current, total, current * 100 / (double) total);
    }

    public static void setSemImagem(String semImagem) {
        Produtos.semImagem = semImagem;
    }

    public static void setUseDefaultColors(boolean useDefaultColors) {
        Produtos.useDefaultColors = useDefaultColors;
    }


    /**
     * Applies one product element. Children are handled in document order, and that order matters.
     * idProduto must come before the other fields, because load overwrites anything already set on
     * p. An ativo of 0 ends the method at once. It returns the result of the delete or the save,
     * and it counts one step of progress on entry.
     */
    public static boolean updateInsertDelete(SQLiteData db, NodeList items) {
        updateCurrent();
        boolean result = false;

        // A single object is reused. If load finds the row, idKey becomes non-zero and
        // saveUpdateProduto updates. Otherwise idKey stays 0 and the row is inserted.
        Produtos p = new Produtos();

        p.connect(db);

        Log.d(Util.APP, "Produtos - updateInsertDelete - Abrindo Conexão");

        BitmapUtil.imageCount = 0;


        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            String sNode = item.getNodeName();
            String sValue = item.getTextContent();

            // Element names not listed here are ignored.
            switch (sNode) {
                case "idProduto":
                    Log.d(Util.APP, "********ID " + sValue);
                    int id = Util.getInt(sValue);
                    // For a product not yet stored, the server id is kept so the insert uses it.
                    // The product's existing translation rows are always deleted here, so the
                    // traducoes element rebuilds them from scratch.
                    if (!p.load(id)) {
                        p.idProduto = id;
                    }
                    ProdutosTraducao.deletarTraducao(db, id);
                    break;
                case "ativo":
                    if (Util.getInt(sValue) == 0) {
                        // A product that was never stored (idKey 0) counts as success without
                        // touching the database. Returning here skips every later element and the
                        // image queueing.
                        result = p.idKey == 0 || p.delete();
                        Log.d(Util.APP, "Produtos - updateInsertDelete - Fechando Conexão");
                        return result;
                    }
                    break;
                case "idTipoProduto":
                    p.idTipoProduto = Util.getInt(sValue);
                    break;
                case "nome":
                    // Null text is stored as an empty string so the name column never holds null.
                    p.produto = (sValue == null) ? "" : sValue;
                    break;
                case "descricao":
                    p.descricao = (sValue == null) ? "" : sValue;
                    break;
                case "valorUnitario":
                    p.valor = Util.GetDouble(sValue);
                    break;
                case "valorUnitario2":
                    p.ValorUnitario2 = Util.GetDouble(sValue);
                    break;
                case "valorUnitario3":
                    p.ValorUnitario3 = Util.GetDouble(sValue);
                    break;
                case "textoAdicionar":
                    p.texto = sValue;
                    break;
                case "dtUltimaAlteracao":
                    // Util.getDate falls back to the current time when the text cannot be used.
                    p.ultimaAlteracao = Util.getDate(sValue, new Date());
                    break;
                case "disponivel":
                    p.disponivel = (Util.getInt(sValue) == 1);
                    break;
                case "dtAlteracaoDisponibilidade":
                    p.ultimaDisponibilidade = Util.getDate(sValue, new Date());
                    break;
                case "urlImagemThumb":
                    p.imagemThumb = sValue.length() == 0 ? "" : "http://" + WebTerminal.server
                            + "/"
                            + sValue;
                    break;
                case "urlImagem":
                    p.imagem = sValue.length() == 0 ? "" : "http://" + WebTerminal.server
                            + "/"
                            + sValue;
                    break;
                case "exibicaoPainelModificacao":
                    p.exibicaoPainelModificacao = sValue;
                    break;
                // Only the first categoria element is read. Within it, the first
                // idCategoriaProduto greater than 0 wins. For example, children with 0 and then 5
                // give idCategoria 5. The outer break stops after that first categoria even if it
                // held no positive id.
                case "listaCategoria":
                    NodeList categorias = item.getChildNodes();
                    for (int idc = 0; idc < categorias.getLength(); idc++) {
                        Node categoria = categorias.item(idc);
                        if (categoria.getNodeName().equals("categoria")) {
                            NodeList idCategoria = categoria.getChildNodes();
                            for (int idci = 0; idci < idCategoria.getLength(); idci++) {
                                Node idCategoriaItem = idCategoria.item(idci);
                                if (idCategoriaItem.getNodeName().equals("idCategoriaProduto")) {
                                    int idc2 = Util.getInt(idCategoriaItem.getTextContent());
                                    if(idc2>0){
                                        p.idCategoria = idc2;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                case "listaPainelModificacao":
                    // Reset first, so an empty list clears panels saved by an earlier sync.
                    p.idsPaineisModificacoes = "";
                    NodeList paineis = item.getChildNodes();
                    for (int ipm = 0; ipm < paineis.getLength(); ipm++) {
                        Node painel = paineis.item(ipm);
                        if (painel.getNodeName().equals("painelModificacao")) {
                            NodeList idPainel = painel.getChildNodes();
                            for (int ipmi = 0; ipmi < idPainel.getLength(); ipmi++) {
                                Node idPainelItem = idPainel.item(ipmi);
                                if (idPainelItem.getNodeName().equals("idPainelModificacao")) {
                                    String sIdPainel = idPainelItem.getTextContent();
                                    // Each id is run through Util.getInt and followed by a comma.
                                    // For example, ids 3 and 7 build "3,7,".
                                    p.idsPaineisModificacoes = p.idsPaineisModificacoes
                                            + Util.getInt(sIdPainel) + ",";
                                }
                            }
                        }
                    }
                    // Drops the trailing comma, so "3,7," becomes "3,7". An empty list stays "".
                    if (p.idsPaineisModificacoes.length() > 0) {
                        p.idsPaineisModificacoes = p.idsPaineisModificacoes.substring(0,
                                p.idsPaineisModificacoes.length() - 1);
                    }
                    break;
                case "AssistenteModificacoes":
                    p.AssistenteModificacoes = (Util.getInt(sValue) == 1);
                    break;
                case "listaAreaImpressao":
                    // Same comma-list building as the panels, for print areas, again cleared
                    // first.
                    p.idsAreas = "";
                    NodeList areas = item.getChildNodes();
                    for (int ia = 0; ia < areas.getLength(); ia++) {
                        Node area = areas.item(ia);
                        if (area.getNodeName().equals("areaImpressao")) {
                            NodeList idArea = area.getChildNodes();
                            for (int iai = 0; iai < idArea.getLength(); iai++) {
                                Node idAreaItem = idArea.item(iai);
                                if (idAreaItem.getNodeName().equals("idAreaImpressao")) {
                                    String sIdArea = idAreaItem.getTextContent();
                                    p.idsAreas = p.idsAreas + Util.getInt(sIdArea) + ",";
                                }
                            }
                        }
                    }
                    if (p.idsAreas.length() > 0) {
                        p.idsAreas = p.idsAreas.substring(0, p.idsAreas.length() - 1);
                    }
                    break;
                // Each traducao element becomes at most one ProdutosTraducao in the language given
                // by its idioma attribute. The object is created on the first recognised child.
                // Any exception inside one translation, such as a missing idioma attribute, is
                // logged and only that translation is lost.
                case "traducoes":
                    NodeList traducoes = item.getChildNodes();
                    for (int j = 0; j < traducoes.getLength(); j++) {
                        Node traducao = traducoes.item(j);
                        if ("traducao".equals(traducao.getNodeName())) {
                            try {
                                //Pega o idioma
                                String idioma = traducao.getAttributes().getNamedItem("idioma").getTextContent();
                                NodeList traducaoItens = traducao.getChildNodes();
                                ProdutosTraducao traducaoProduto = null;
                                for (int k = 0; k < traducaoItens.getLength(); k++) {
                                    Node traducaoItem = traducaoItens.item(k);
                                    if ("id".equals(traducaoItem.getNodeName())) {
                                        if (traducaoProduto == null) {
                                            traducaoProduto = new ProdutosTraducao();
                                            traducaoProduto.idioma = idioma;
                                            traducaoProduto.connect(db);
                                        }
                                        // A row found under the server id is marked for update by
                                        // setting idTraducaoProduto. The id check after the loop
                                        // then chooses between insert and update.
                                        boolean carregou = traducaoProduto.load(Util.getInt(traducaoItem.getTextContent()));
                                        if (carregou) {//se está carregando então é update
                                            traducaoProduto.idTraducaoProduto = Util.getInt(traducaoItem.getTextContent());
                                            traducaoProduto.idioma = idioma;
                                        }
                                    } else if ("produtotrad".equals(traducaoItem.getNodeName())) {
                                        if (traducaoProduto == null) {
                                            traducaoProduto = new ProdutosTraducao();
                                            traducaoProduto.idioma = idioma;
                                            traducaoProduto.connect(db);
                                        }
                                        // Integer.valueOf throws NumberFormatException on
                                        // non-numeric text. The catch below handles it, and this
                                        // translation is not saved.
                                        traducaoProduto.produto = Integer.valueOf(traducaoItem.getTextContent());
                                    } else if ("nome".equals(traducaoItem.getNodeName())) {
                                        if (traducaoProduto == null) {
                                            traducaoProduto = new ProdutosTraducao();
                                            traducaoProduto.idioma = idioma;
                                            traducaoProduto.connect(db);
                                        }
                                        traducaoProduto.nome = traducaoItem.getTextContent() == null ? "" : traducaoItem.getTextContent();
                                    } else if ("descricao".equals(traducaoItem.getNodeName())) {
                                        if (traducaoProduto == null) {
                                            traducaoProduto = new ProdutosTraducao();
                                            traducaoProduto.idioma = idioma;
                                            traducaoProduto.connect(db);
                                        }
                                        traducaoProduto.descricao = traducaoItem.getTextContent() == null ? "" : traducaoItem.getTextContent();
                                    }
                                }
                                // Saved only when at least one known child was seen.
                                if (traducaoProduto != null) {
                                    if (traducaoProduto.idTraducaoProduto == 0) {
                                        traducaoProduto.insert();
                                    } else {
                                        traducaoProduto.update();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(Util.APP, e.getMessage(), e);
                            }
                        }
                    }
            }
        }

        // Local names are cleared on every sync. bindView then fetches from the URL until a fresh
        // download fills them in again.
        p.imagemLocal = "";
        p.imagemThumbLocal = "";

        // URLs are collected only in CARDAPIO mode. In any other mode both stay null and nothing
        // is queued.
        ImageHelper imageHelper = new ImageHelper();
        if (WebDispositivo.tipoPdv == TipoPDV.CARDAPIO) {
            if (p.imagemThumb != null && !"".equals(p.imagemThumb)) {
                imageHelper.setUrlThumb(p.imagemThumb);
            }
            if (p.imagem != null && !"".equals(p.imagem)) {
                imageHelper.setUrl(p.imagem);
            }
        }

        // The row is saved before queueing, so the worker's load(key) in fill finds it.
        result = Produtos.saveUpdateProduto(p);
        // Queued only when both the thumbnail and the full image URL are present.
        if (imageHelper.getUrl() != null && imageHelper.getUrlThumb() != null) {
            URLs.put(p.idProduto, imageHelper);
        }
        Log.d(Util.APP, "Produtos - updateInsertDelete - Fechando Conexão");
        return result;
    }

    /**
     * Synchronized on the class. It inserts when the row was not loaded and reports success when
     * insert returns a positive value. Otherwise it returns the update's result.
     */
    private synchronized static boolean saveUpdateProduto(Produtos p) {
        return p.idKey == 0 ? p.insert() > 0 : p.update();
    }


    /**
     * Runs a whole product sync and blocks until any image downloads have finished. It returns
     * false if any product failed, but it still processes the rest. BitmapUtil.lastLoad and
     * lastError are cleared first, so they only reflect this run.
     */
    public static boolean fill(final Context context, NodeList items) {
        current = 0;
        total = items.getLength();
        BitmapUtil.lastLoad = null;
        BitmapUtil.lastError = null;

        boolean result = true;

        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            // A failed item only flips the result. The loop keeps going.
            if (!updateInsertDelete(SQLiteData.getInstance(context), node.getChildNodes()))
                result = false;
        }

        // The download stage runs only in menu mode, with image checking enabled and at least one
        // product queued.
        if (WebDispositivo.tipoPdv == TipoPDV.CARDAPIO && WebTerminal.verifImagens && URLs != null && URLs.size() > 0) {
            if (listener != null) {
                listener.showInterruptButton();
            }

            // Progress restarts and now counts products with queued images, not product elements.
            total = URLs.size();
            current = 0;
            // At most five downloads run at once. Each task reloads its product by key, fetches
            // the thumbnail and then the full image, and saves the returned file names.
            ExecutorService executorService = Executors.newFixedThreadPool(5);

            for (int idx = 0; idx < URLs.size(); idx++) {
                final int key = URLs.keyAt(idx);

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentImage();
                        // shutdownNow discards queued tasks and interrupts running ones. The task
                        // that sees the flag still goes on with its own download.
                        if (interrompido) {
                            executorService.shutdownNow();
                        }
                        try {
                            Produtos p = new Produtos();
                            p.connect(SQLiteData.getInstance(context));
                            if (p.load(key)) {

                                ImageHelper imageHelper = URLs.get(key);

                                if (imageHelper.getUrlThumb() != null) {
                                    CarregarImagemProdutoAsync imgAsync = new CarregarImagemProdutoAsync();
                                    // get() blocks this worker until the download returns. The
                                    // result is the file name, or null on failure, and it is
                                    // stored as is.
                                    p.imagemThumbLocal = imgAsync.execute(imageHelper.getUrlThumb()).get();
                                }

                                if (imageHelper.getUrl() != null) {
                                    // Records the URL currently being fetched. It is cleared again
                                    // at the end of fill.
                                    BitmapUtil.lastLoad = imageHelper.getUrl();

                                    CarregarImagemProdutoAsync imgAsync2 = new CarregarImagemProdutoAsync();
                                    p.imagemLocal = imgAsync2.execute(imageHelper.getUrl()).get();

                                }

                                p.update();
                                p.disconect();
                            }
                        } catch (InterruptedException
                                | ExecutionException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            // No new tasks are accepted, and the empty loop spins until every task has finished or
            // been discarded.
            executorService.shutdown();
            while (!executorService.isTerminated()) {

            }

        }

        if (BitmapUtil.lastLoad != null) {
            BitmapUtil.lastLoad = null;
        }
        if (listener != null) {
            listener.hideInterruptButton();
        }
        listener = null;

        return result;
    }

    /**
     * Wires the grid so a tap calls SelectProduto with false and a long press calls it with true.
     * The long press also consumes the event. The returned adapter supplies rows through
     * getFilter.
     */
    public static AdapterData<Produtos> getAdapter(final GridView gvProdutos, int
            itemLayout, final IPDV7main main) {
        gvProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Util.HideKeyboard(v);
                Produtos p = (Produtos) ((AdapterData<?>) parent.getAdapter()).getObject(position);
                main.SelectProduto(p, false);
            }
        });
        gvProdutos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Util.HideKeyboard(v);
                Produtos p = (Produtos) ((AdapterData<?>) parent.getAdapter()).getObject(position);
                main.SelectProduto(p, true);
                return true;
            }
        });
        return new AdapterData<Produtos>(Produtos.class, gvProdutos, itemLayout) {

            @Override
            public Cursor getFilter(Integer opcao, String sVal) {
                SQLiteDatabase db = SQLiteData.getInstance(gvProdutos.getContext())
                        .getReadableDatabase();
                Cursor c;
                if (opcao > 0) {
                    if (WebTerminal.multicategoria) {
                        c = db.rawQuery("SELECT Produtos.* FROM Produtos " +
                                "INNER JOIN ProdutoCategoria ON ProdutoCategoria.idProduto = Produtos.idProduto " +
                                "WHERE Produtos.idTipoProduto=10 AND ProdutoCategoria.idCategoria=" + opcao + " ORDER BY produto", null);
                    } else {
                        c = db.rawQuery("SELECT * FROM Produtos WHERE idTipoProduto=10 AND idCategoria = " +
                                opcao + " ORDER BY produto", null);
                    }

                } else if (sVal == null || sVal.length() == 0) {
                    c = db.rawQuery("SELECT * FROM Produtos WHERE idTipoProduto=10 ORDER BY produto", null);
                } else {
                    int idP = Util.getInt(sVal);
                    if (idP > 0) {
                        // A numeric search such as "42" returns only idProduto 42, with no
                        // ordering.
                        c = db.rawQuery("SELECT * FROM Produtos WHERE idTipoProduto=10 AND idProduto=" + idP, null);
                    } else {
                        c = db.rawQuery("SELECT * FROM Produtos WHERE idTipoProduto=10 AND produto LIKE ? ORDER BY produto",
                                new String[]{sVal.length() > 3 ? "%" + sVal + "%" : sVal + "%"});
                    }
                }
                return c;
            }
        };
    }

    /**
     * Counts all rows in the table, with no filter.
     */
    public static int count(Context context) {
        Produtos p = new Produtos();
        p.connect(SQLiteData.getInstance(context));

        int res = p.count(null, null);

        p.disconect();
        return res;
    }

    /**
     * Newest ultimaAlteracao stored, read as a UTC string. Date(0) is passed as the fallback to
     * Util.GetDateTime and is also returned if the query throws.
     */
    public static Date ultimaAlteracao(Context context) {
        Date dt = new Date(0);
        try {
            SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT max(ultimaAlteracao) FROM Produtos", null);

            if (c.moveToFirst()) {
                dt = Util.GetDateTime(c.getString(0), dt, Util.dateformatUTC);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Log.e(Util.APP, "ultimaAlteracao()", e);
        }
        return dt;
    }

    /**
     * Same as ultimaAlteracao, for the availability timestamp.
     */
    public static Date ultimaDisponibilidade(Context context) {
        Date dt = new Date(0);
        try {
            SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT max(ultimaDisponibilidade) FROM Produtos", null);

            if (c.moveToFirst()) {
                dt = Util.GetDateTime(c.getString(0), dt, Util.dateformatUTC);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Log.e(Util.APP, "ultimaDisponibilidade()", e);
        }
        return dt;
    }

    /**
     * Changes only availability and its timestamp for one product. Values are applied after the
     * loop, so the child elements may come in any order. A missing or zero id, or an id with no
     * stored row, changes nothing. Without dtAlteracaoDisponibilidade the current time is used.
     */
    public static void updateDisponibilidade(Context context, NodeList items) {
        Date dt = new Date();
        int id = 0;
        boolean disponivel = false;

        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            String sNode = item.getNodeName();
            String sValue = item.getTextContent();

            switch (sNode) {
                case "idProduto":
                    id = Util.getInt(sValue);
                    break;
                case "disponibilidade":
                    disponivel = (Util.getInt(sValue) == 1);
                    break;
                case "dtAlteracaoDisponibilidade":
                    dt = Util.getDate(sValue, new Date());
                    break;
            }
        }

        if (id > 0) {
            Produtos p = new Produtos();
            p.connect(SQLiteData.getInstance(context));
            try {
                if (p.load(id)) {
                    p.disponivel = disponivel;
                    p.ultimaDisponibilidade = dt;
                    p.update();
                }
            } catch (Exception e) {
                Log.e(Util.APP, "Erro ao atualizar ultima disponibilidade", e);
            } finally {
                try {
                    p.disconect();
                } catch (Exception e) {
                    Log.e(Util.APP, "Erro ao fechar conexo", e);
                }
            }
        }
    }

    /**
     * Always returns an object. When load fails it holds whatever load left in a fresh Produtos.
     */
    public static Produtos getByID(Context context, int id) {
        Produtos p = new Produtos();
        p.connect(SQLiteData.getInstance(context));
        p.load(id);
        p.disconect();
        return p;
    }


    /**
     * Filters on the idCategoria column only, not the ProdutoCategoria table, and with no type
     * filter. It runs one query for the ids and then a separate getByID load for each row.
     */
    public static List<Produtos> getByIDCategoria(Context context, String idCategoria) {
        List<Produtos> listProdutos = new ArrayList<>();
        SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT idProduto FROM Produtos " +
                "WHERE idCategoria = ? ORDER BY Produto", new String[]{String.valueOf(idCategoria)});
        while (c.moveToNext()) {
            listProdutos.add(getByID(context, Integer.parseInt(c.getString(0))));
        }
        c.close();
        db.close();
        return listProdutos;
    }

    /**
     * Returns 0 when the product does not exist.
     */
    public static double getValor(Context context, int idProduto) {
        double valor = 0;
        SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT valor from Produtos WHERE idProduto = ?", new String[]{String.valueOf(idProduto)});
        if (c.moveToFirst()) {
            valor = c.getDouble(0);
        }
        c.close();
        db.close();
        return valor;
    }

    /**
     * Returns "" when the product does not exist.
     */
    public static String getProduto(Context context, int idProduto) {
        String produto = "";
        SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT produto from Produtos WHERE idProduto = ?", new String[]{String.valueOf(idProduto)});
        if (c.moveToFirst()) {
            produto = c.getString(0);
        }
        c.close();
        db.close();
        return produto;
    }

    /**
     * Returns {name, price}. A missing product gives {its id as text, 0.0}, so id 15 gives {"15",
     * 0.0}.
     */
    public static Object[] getProdutoValor(Context context, int idProduto) {
        Object[] prodVal = new Object[2];
        SQLiteDatabase db = SQLiteData.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT produto, valor from Produtos WHERE idProduto = ?", new String[]{String.valueOf(idProduto)});
        if (c.moveToFirst()) {
            prodVal[0] = c.getString(0);
            prodVal[1] = c.getDouble(1);
        } else {
            prodVal[0] = String.valueOf(idProduto);
            prodVal[1] = 0d;
        }
        c.close();
        db.close();
        return prodVal;
    }

    /**
     * Uses the translated name when a translation exists for the language. Otherwise it uses the
     * base name.
     */
    public String getProduto(Context context, Idioma idioma) {

        ProdutosTraducao traducao = ProdutosTraducao.buscarPorProduto(context, this, idioma);

        String ret = "";

        if (traducao != null) {
            ret = traducao.getNome();
        } else {
            ret = this.produto;
        }

        return ret;
    }

    /**
     * Same fallback as getProduto, for the description.
     */
    public String getDescricao(Context context, Idioma idioma) {

        ProdutosTraducao traducao = ProdutosTraducao.buscarPorProduto(context, this, idioma);

        String result = "";

        if (traducao != null) {
            result = traducao.getDescricao();
        } else {
            result = this.descricao;
        }

        return result;
    }

    public List<Integer> getPaineisModificacoes() {
        return Util.StringArrayInt(idsPaineisModificacoes);
    }

    public List<Integer> getAreas() {
        return Util.StringArrayInt(idsAreas);
    }

    @Override
    public int getID() {
        return idProduto;
    }

    /**
     * True for type 10, the same type getFilter restricts the grid to.
     */
    @Override
    public boolean isList() {
        return this.idTipoProduto == 10;
    }

    /**
     * Reloads this object's row before drawing, so availability and local image names reflect the
     * database. In CARDAPIO mode the thumbnail comes from the local file when one is recorded and
     * exists. Otherwise Picasso fetches imagemThumb, and on success the bitmap is saved and its
     * file name recorded. Name, description, price and quantity follow the availability flag.
     */
    @Override
    public void bindView(final Context context, View convertView, BaseAdapter adapter) {
        connect(SQLiteData.getInstance(context));
        this.load(idProduto);
        final TextView tvProduto = convertView.findViewById(R.id.tvProduto);
        final TextView tvProdutoInativo = convertView.findViewById(R.id.tvProdutoInativo);
        final TextView tvQTD = convertView.findViewById(R.id.tvQTD);
        final TextView tvValor = convertView.findViewById(R.id.tvValor);
        final TextView tvDescricao = convertView.findViewById(R.id.tvDescricao);
        final ImageView ivFoto = convertView.findViewById(R.id.ivFoto);
        if (WebDispositivo.tipoPdv == TipoPDV.CARDAPIO) {
            // The target is stored as the ImageView's tag. Picasso holds targets only weakly, so
            // this strong reference keeps the callbacks alive.
            Target imagemTarget = new Target() {
                @SuppressWarnings("deprecation")
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    ivFoto.setImageBitmap(bitmap);

                    try {
                        Produtos p = new Produtos();
                        p.connect(SQLiteData.getInstance(context));

                        if (p.load(idProduto)) {
                            // The key is set to the product id so the update below writes this
                            // row.
                            p.idKey = idProduto;
                            String imageURL = imagemThumb;
                            if (imageURL.startsWith("http")) {
                                int idxQuery = imageURL.indexOf("?");
                                if (idxQuery > 0) {
                                    imageURL = imageURL.substring(idxQuery + 1).replace("/", "-").replace("=", "");
                                } else {
                                    imageURL = imageURL.substring(imageURL.lastIndexOf("/") + 1);
                                }
                                imageURL = imageURL.replace("&", "-").toLowerCase();
                                if (!imageURL.endsWith(".jpg") && !imageURL.endsWith(".jpeg") && !imageURL.endsWith(".png")) {
                                    imageURL = imageURL + ".png";
                                }
                            }
                            p.imagemThumbLocal = imageURL;
                            p.update();
                            BitmapUtil.saveBitmap(bitmap, imageURL);
                        }
                        p.disconect();
                    } catch (Exception e) {
                        String msg = "Produto: " + idProduto + " - " + produto + " (" + imagemThumb + ") " + e.getMessage();
                        Log.d(Util.APP, msg, e);
                    }
                    mTargets.remove(ivFoto.getId());
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(Util.APP, "*************RECEIVED " + ++received);
                    // Shows the fallback file from cRoot only when one has been set.
                    if (!"".equals(semImagem)) {
                        File file = new File(cRoot, semImagem);
                        Picasso.with(context).load(file).into(ivFoto);
                    }
                    mTargets.remove(ivFoto.getId());
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (placeHolderDrawable != null) {
                        ivFoto.setImageBitmap(CustomLayout.drawableToBitmap(placeHolderDrawable));
                    }
                }
            };
            // new File(parent, child) throws on a null child, so null is treated as "no local
            // file".
            if (imagemThumbLocal == null) imagemThumbLocal = "";
            File local = new File(cRoot, imagemThumbLocal);

            ivFoto.setTag(imagemTarget);

            if (!"".equals(imagemThumbLocal) && local.exists()) {
                CustomLayout.setImage(context, local, ivFoto, semImagem);
            } else {
                // The carregando drawable shows until the callback replaces it.
                Picasso.with(context).load(Uri.parse(imagemThumb)).placeholder(R.drawable.carregando).into(imagemTarget);
            }
        }



        // An available product shows its translated name. It also shows the description and price
        // when those views exist in the layout. A price of 12.5 shows as "R$ 12.50" with the
        // default locale's separators, and a price of 0 or less shows blank.
        if (this.disponivel) {
            tvProduto.setText(getProduto(context, WebTerminal.idiomaAtual));
            tvProduto.setVisibility(View.VISIBLE);
            if (useDefaultColors) {
                tvProduto.setTextColor(tvProduto.getContext().getResources().getColor(R.color.fontcolor_produto));
            }
            if (tvDescricao != null) {
                tvDescricao.setText(getDescricao(context, WebTerminal.idiomaAtual));
            }
            tvProdutoInativo.setVisibility(View.GONE);
            if (tvValor != null) {
                tvValor.setVisibility(View.VISIBLE);
                if (valor > 0) {
                    tvValor.setText(String.format("R$ %.2f", valor));
                } else {
                    tvValor.setText("");
                }
            }
            // Without a quantity listener the quantity view and background are left untouched.
            // With one, a positive count shows the number and the selected background.
            if (countProd != null) {
                int qtd = countProd.getProdutoQTD(this.idProduto);
                if (qtd > 0) {
                    if (useDefaultColors) {
                        tvProduto.setBackgroundColor(tvProduto.getContext().getResources().getColor(R.color.background_produtoselect));
                    }
                    tvQTD.setText(String.format("%d", qtd));
                    tvQTD.setVisibility(View.VISIBLE);
                } else {
                    if (useDefaultColors) {
                        tvProduto.setBackgroundColor(tvProduto.getContext().getResources().getColor(R.color.background_produto));
                    }
                    tvQTD.setVisibility(View.GONE);
                }
            }
        } else {
            // An unavailable product shows only its name in the inactive view, with the quantity
            // and price hidden.
            tvProduto.setVisibility(View.GONE);
            tvProdutoInativo.setText(getProduto(context, WebTerminal.idiomaAtual));
            tvProdutoInativo.setVisibility(View.VISIBLE);
            if (useDefaultColors) {
                tvProdutoInativo.setTextColor(tvProdutoInativo.getContext().getResources().getColor(R.color.fontcolor_produtoinativo));
            }
            tvQTD.setText("");
            tvQTD.setVisibility(View.GONE);
            if (tvValor != null) {
                tvValor.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the quantity already chosen for a product id. It is set through
     * setItemCountProdListiner.
     */
    @Ignorar
    private static ProdutoQTDListener countProd;

    public static void setItemCountProdListiner(ProdutoQTDListener countProd1) {
        Produtos.countProd = countProd1;
    }

    public interface ProdutoQTDListener {
        public int getProdutoQTD(int idProduto);
    }

    /**
     * Downloads one image URL into mCaminho and returns the derived file name. It returns null
     * when no URL is given or an IOException occurs. A non-200 response is logged, and the name is
     * still returned.
     */
    static class CarregarImagemProdutoAsync extends AsyncTask<String, Void, String> {

        private final String mCaminho = Environment.getExternalStorageDirectory().getPath()
                + Util.Path;

        public CarregarImagemProdutoAsync() {
        }

        @Override
        protected void onPreExecute() {
            // mkdirs returns false when the folder already exists, so the logged value alone does
            // not signal an error.
            boolean created = new File(mCaminho).mkdirs();
            Log.d(Util.APP, "Mkdirs: " + created);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (strings.length < 1) {
                return null;
            }
            if (strings[0] == null) {
                return null;
            }

            String imageURL = strings[0];
            // Only URLs starting with "http" are turned into a file name, using the same rules as
            // bindView. Anything else is used as the name unchanged.
            if (imageURL.startsWith("http")) {
                int idxQuery = imageURL.indexOf("?");
                if (idxQuery > 0) {
                    imageURL = imageURL.substring(idxQuery + 1).replace("/", "-").replace("=", "");
                } else {
                    imageURL = imageURL.substring(imageURL.lastIndexOf("/") + 1);
                }
                imageURL = imageURL.replace("&", "-").toLowerCase();
                if (!imageURL.endsWith(".jpg") && !imageURL.endsWith(".jpeg") && !imageURL.endsWith(".png")) {
                    imageURL = imageURL + ".png";
                }
            }

            HttpURLConnection connection = null;
            try {
                connection = WebUtil.Connect(strings[0]);
                // Connecting must succeed within 1 second. Each read may then wait up to 10
                // seconds.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);

                int HttpResult = connection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    File arquivo = new File(mCaminho, imageURL);
                    FileOutputStream fos = new FileOutputStream(arquivo);
                    arquivo.getParentFile().mkdirs();
                    try {
                        // The response body is streamed straight to the file. The file stream is
                        // closed here, and the connection is disconnected in the outer finally.
                        IOUtils.copy(connection.getInputStream(), fos);
                    } finally {
                        fos.close();
                    }
                } else {
                    Log.e(Util.APP, "Erro ao acessar imagem " + strings[0] + ". Codigo: " + HttpResult);
                }
            } catch (IOException e) {
                Log.e(Util.APP, "Erro ao carregar imagem " + strings[0], e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return imageURL;
        }
    }

    /**
     * fill calls showInterruptButton before the download stage and hideInterruptButton when it
     * ends.
     */
    public interface ProdutosInteraction {
        public void hideInterruptButton();

        public void showInterruptButton();
    }

    /**
     * Holds the thumbnail and full-image URLs of one product between parsing and downloading.
     */
    static class ImageHelper {

        private String url;
        private String urlThumb;

        public ImageHelper() {
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrlThumb() {
            return urlThumb;
        }

        public void setUrlThumb(String urlThumb) {
            this.urlThumb = urlThumb;
        }
    }

    /**
     * Two products are equal when they are of the same class and have the same idProduto, whatever
     * their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Produtos produtos = (Produtos) o;

        if (idProduto != produtos.idProduto) return false;

        return true;
    }

    /**
     * Returns the id itself, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return idProduto;
    }

}
