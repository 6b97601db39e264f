/*
 * Modification panels and their items, copied from the server's XML into local storage. fill walks
 * each panel element, loads the stored panel with the same id, copies its name and date, and hands
 * each produtoModificacao inside "itens" to fillItem, which saves the item under that panel. Each
 * panel is saved after its items. fillProdutoModificacao later reads a panel's stored items back
 * into produtoModificacaoList.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.DataObject;
import lib.Util;
import lib.annotations.PK;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PainelModificacao extends DataObject {
    @PK
    public int idPainelModificacao;
    public String nome;
    public Date ultimaAlteracao;
    /**
     * Starts empty on each new object; only fillProdutoModificacao fills it, and fill does not.
     */
    public List<ProdutoModificacao> produtoModificacaoList = new ArrayList<>();

    public static Date ultimaAlteracao(Context context) {
        return maxData(SQLiteData.getInstance(context), "PainelModificacao", "ultimaAlteracao");
    }

    /**
     * Carrega os itens gravados deste painel em produtoModificacaoList.
     */
    public void fillProdutoModificacao(Context context) {
        SQLiteData data = SQLiteData.getInstance(context);
        // The list is replaced rather than appended to, so repeated calls do not duplicate items.
        produtoModificacaoList = new ArrayList<>();
        Cursor c = data.getReadableDatabase().rawQuery("SELECT idProdutoModificacao FROM ProdutoModificacao WHERE idPainelModificacao = ?",
                new String[]{String.valueOf(idPainelModificacao)});
        while (c.moveToNext()) {
            ProdutoModificacao item = new ProdutoModificacao(context);
            item.connect(data);
            // Ids whose load fails are skipped instead of adding an empty item.
            if (item.load(c.getInt(0))) produtoModificacaoList.add(item);
        }
        c.close();
    }

    /**
     * Cada item é um painel do XML, com os seus itens em "itens": atualiza ou insere cada um.
     */
    public static boolean fill(Context context, NodeList paineis) {
        SQLiteData data = SQLiteData.getInstance(context);
        boolean ret = true;
        for (int n = 0; n < paineis.getLength(); n++) {
            PainelModificacao painel = new PainelModificacao();
            painel.connect(data);
            NodeList campos = paineis.item(n).getChildNodes();
            for (int j = 0; j < campos.getLength(); j++) {
                Node node = campos.item(j);
                String valor = node.getTextContent();
                switch (node.getNodeName()) {
                    case "idPainelModificacao":
                        // If the id is not stored yet, it is set by hand so save creates the row
                        // under the server's id.
                        if (!painel.load(Util.getInt(valor))) painel.idPainelModificacao = Util.getInt(valor);
                        break;
                    case "nome":
                        painel.nome = valor;
                        break;
                    case "dtUltimaAlteracao":
                        painel.ultimaAlteracao = Util.getDate(valor, new Date());
                        break;
                    case "itens":
                        NodeList itens = node.getChildNodes();
                        for (int i = 0; i < itens.getLength(); i++) {
                            // Items take painel.idPainelModificacao as it stands when "itens" is
                            // reached, so the id element must come before "itens"; otherwise a new
                            // panel's items are saved with panel id 0, the field's default.
                            if (itens.item(i).getNodeName().equals("produtoModificacao")
                                    && !fillItem(data, painel.idPainelModificacao, itens.item(i).getChildNodes()))
                                ret = false;
                        }
                        break;
                }
            }
            // An item failure makes fill return false, but the panel is still saved.
            if (!painel.save()) ret = false;
            painel.disconect();
        }
        return ret;
    }

    private static boolean fillItem(SQLiteData data, int idPainel, NodeList campos) {
        // The constructor does not use its Context argument, so null is passed.
        ProdutoModificacao item = new ProdutoModificacao(null);
        item.connect(data);
        for (int j = 0; j < campos.getLength(); j++) {
            Node node = campos.item(j);
            String valor = node.getTextContent();
            switch (node.getNodeName()) {
                case "idProdutoModificacao":
                    if (!item.load(Util.getInt(valor))) item.idProdutoModificacao = Util.getInt(valor);
                    break;
                case "nome":
                    item.nome = valor;
                    break;
                case "valor":
                    item.valor = Util.GetDouble(valor);
                    break;
                case "selecionadoPadrao":
                    item.SelecionadoPadrao = Util.getInt(valor);
                    break;
            }
        }
        // The panel id is assigned after parsing, so it replaces any panel id loaded from a stored
        // item.
        item.idPainelModificacao = idPainel;
        boolean ret = item.save();
        item.disconect();
        return ret;
    }
}
