package lib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public abstract class xmlUtil {
    /**
     * true: descarta o que vier antes do primeiro '<' (BOM, espaços) antes de ler o XML.
     */
    public static boolean TrataString = true;

    public static Document XMLFromString(String xml, boolean trataString) throws Exception {
        if (trataString && xml.indexOf('<') > 0) xml = xml.substring(xml.indexOf('<'));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
