package lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Chamada SOAP cuja última resposta fica gravada no armazenamento externo, para quando o servidor
 * não responder.
 */
public abstract class WebCache {
    public static String Path = "/temp";
    private static String xml;

    /**
     * @param novaThread      como em WebServiceKSoap2(url, novaThread)
     * @param validadeMinutos idade máxima do arquivo gravado para ser usado; -1: sem limite
     */
    public static boolean Load(String url, String metodo, String arquivo, boolean novaThread, int validadeMinutos) {
        File cache = new File(Environment.getExternalStorageDirectory().getPath() + Path, arquivo);
        WebServiceKSoap2 ws = new WebServiceKSoap2(url, novaThread);
        try {
            if (ws.Invoque(metodo, null)) {
                xml = ws.getResponseString();
                FileUtils.writeStringToFile(cache, xml, StandardCharsets.UTF_8);
                return true;
            }
            Log.w(Util.APP, "WebCache " + metodo + ": " + ws.getError());
            if (cache.exists() && (validadeMinutos < 0 || System.currentTimeMillis() - cache.lastModified() < validadeMinutos * 60000L)) {
                xml = FileUtils.readFileToString(cache, StandardCharsets.UTF_8);
                return true;
            }
        } catch (IOException e) {
            Log.e(Util.APP, "WebCache " + arquivo, e);
        }
        return false;
    }

    public static String getXML() {
        return xml;
    }
}
