/*
 * Product categories stored locally and refreshed from the server's XML. fill builds one object
 * per category element, loads any stored row with the same id and then sets the fields from the
 * other elements. UltimaAlteracao returns the newest stored UltimaAlteracao, and getByID loads a
 * single category.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import lib.DataObject;
import lib.Util;
import lib.annotations.PK;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Categorias extends DataObject {
    @PK
    public int idCategoria;
    public String categoria;
    public boolean Disponivel;
    public Date AlteracaoDisponibilidade;
    public Date UltimaAlteracao;

    public Categorias() {
    }

    public Categorias(int idCategoria, String categoria) {
        this.idCategoria = idCategoria;
        this.categoria = categoria;
    }

    /**
     * maxData reads the largest value of the UltimaAlteracao column in the Categorias table.
     */
    public static Date UltimaAlteracao(Context context) {
        return maxData(SQLiteData.getInstance(context), "Categorias", "UltimaAlteracao");
    }

    /**
     * Cada item é uma categoria do XML: atualiza a linha do id dado ou a insere.
     */
    public static boolean fill(Context context, NodeList categorias) {
        boolean ret = true;
        for (int n = 0; n < categorias.getLength(); n++) {
            Categorias cat = new Categorias();
            cat.connect(SQLiteData.getInstance(context));
            NodeList campos = categorias.item(n).getChildNodes();
            for (int j = 0; j < campos.getLength(); j++) {
                Node node = campos.item(j);
                String valor = node.getTextContent();
                switch (node.getNodeName()) {
                    case "idCategoriaProduto":
                        // When no row with this id exists, the id is still set, so save writes the
                        // category under the server's id.
                        if (!cat.load(Util.getInt(valor))) cat.idCategoria = Util.getInt(valor);
                        break;
                    case "nome":
                        cat.categoria = valor;
                        break;
                    case "disponivel":
                        // Only the value 1 marks a category available; any other number, such as 0
                        // or 2, leaves it unavailable.
                        cat.Disponivel = Util.getInt(valor) == 1;
                        break;
                    case "dtAlteracaoDisponibilidade":
                        cat.AlteracaoDisponibilidade = Util.getDate(valor, new Date());
                        break;
                    case "dtUltimaAlteracao":
                        cat.UltimaAlteracao = Util.getDate(valor, new Date());
                        break;
                }
            }
            // A failed save is logged with its id and makes fill return false, but the remaining
            // categories are still processed.
            if (!cat.save()) {
                Log.d(Util.APP, "ERRO categoria " + cat.idCategoria);
                ret = false;
            }
            cat.disconect();
        }
        return ret;
    }

    public static Categorias getByID(Context context, int id) {
        Categorias cat = new Categorias();
        cat.connect(SQLiteData.getInstance(context));
        // The result of load is ignored, so a missing id still returns a Categorias object rather
        // than null.
        cat.load(id);
        cat.disconect();
        return cat;
    }
}
