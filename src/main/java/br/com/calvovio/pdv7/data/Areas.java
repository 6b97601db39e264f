/*
 * Print areas read from the server's XML and stored locally. The NodeList constructor maps each
 * known child element to a field by its name. Fill saves one Areas per XML element, keeps going
 * past failures and returns false if any save failed.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;

import lib.DataObject;
import lib.Util;
import lib.annotations.PK;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Área de impressão. Tipo 1 é a área única da conta; tipo 2 não imprime conta.
 */
public class Areas extends DataObject {
    @PK
    public int idArea;
    public String Nome;
    public int Tipo;

    public Areas() {
    }

    /**
     * Lê os campos de um elemento areaImpressao.
     */
    public Areas(NodeList campos) {
        for (int j = 0; j < campos.getLength(); j++) {
            Node node = campos.item(j);
            // Unknown elements, including whitespace text nodes, fall through the switch and are
            // ignored.
            switch (node.getNodeName()) {
                case "idAreaImpressao":
                    idArea = Util.getInt(node.getTextContent());
                    break;
                case "nome":
                    Nome = node.getTextContent();
                    break;
                case "tipo":
                    Tipo = Util.getInt(node.getTextContent());
                    break;
            }
        }
    }

    public static boolean Fill(Context context, NodeList areas) {
        boolean ret = true;
        for (int n = 0; n < areas.getLength(); n++) {
            // Unlike Categorias.fill, no stored row is loaded first, so the object holds only what
            // the XML supplies.
            Areas area = new Areas(areas.item(n).getChildNodes());
            area.connect(SQLiteData.getInstance(context));
            if (!area.save()) ret = false;
            area.disconect();
        }
        return ret;
    }
}
