package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WebServiceProtheus e as conexões de WebUtil, contra um servidor HTTP do próprio teste.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceProtheusTest {

    private HttpServer http;
    private String url;
    private String recebido;
    private String tipo;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", troca -> {
            recebido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            tipo = troca.getRequestHeaders().getFirst("Content-type") + "|" + troca.getRequestHeaders().getFirst("SOAPAction");
            String caminho = troca.getRequestURI().getPath();
            String resposta = caminho.equals("/ok") ? "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"x\"><soap:Body><MetodoResponse>"
                    + "<MetodoRESULT>&lt;dados&gt;&lt;x&gt;1&lt;/x&gt;&lt;nome&gt;A &amp; B&lt;/nome&gt;&lt;/dados&gt;</MetodoRESULT>"
                    + "</MetodoResponse></soap:Body></soap:Envelope>" : caminho.equals("/lixo") ? "isto não é XML" : "{\"a\":\"b\"}\n{}";
            byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(caminho.equals("/erro") ? 500 : 200, bytes.length);
            try (OutputStream os = troca.getResponseBody()) {
                os.write(bytes);
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        Util.Path = "/protheus";
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void invoqueLeOResultadoInterno() throws Exception {
        WebServiceProtheus ws = new WebServiceProtheus(url + "/ok", "http://ns/", false);
        Hashtable<String, String> par = new Hashtable<>();
        par.put("codigo", "42");
        par.put("nome", "A & <B>");
        assertTrue(ws.Invoque("Metodo", par));
        assertTrue(recebido.contains("<Metodo xmlns=\"http://ns/\">"));
        assertTrue(recebido.contains("<codigo>42</codigo>"));
        assertTrue(recebido.contains("<nome>A &amp; &lt;B&gt;</nome>"));
        assertEquals("text/xml; charset=utf-8|\"http://ns/Metodo\"", tipo);
        assertEquals("1", ws.getResponseXMLvalue("x"));
        assertEquals("A _ B", ws.getResponseXMLvalue("nome"));
        assertEquals(1, ws.getNodesXML("x").getLength());
        assertNull(ws.getResponseXMLvalue("y"));
    }

    @Test
    public void falhas() {
        WebServiceProtheus ws = new WebServiceProtheus(url + "/erro", "http://ns/", false);
        assertFalse(ws.Invoque("Metodo", null));
        assertTrue(ws.getError(), ws.getError().contains("HTTP ERRO 500"));

        ws = new WebServiceProtheus(url + "/lixo", "http://ns/", false);
        assertFalse(ws.Invoque("Metodo", null));
        assertTrue(ws.getError(), ws.getError().contains("XML gravado em: "));
        assertTrue(new File(Environment.getExternalStorageDirectory().getPath() + "/protheus", "b2b-erro-Metodo.xml").exists());
    }

    @Test
    public void conexoesDoWebUtil() throws Exception {
        HttpURLConnection conn = WebUtil.getConnection(url + "/json", "{\"a\":1}", null);
        assertEquals("{\"a\":\"b\"}{}", WebUtil.getBuffer(conn.getInputStream()));
        assertEquals("application/json|null", tipo);
        WebUtil.getConnection(url + "/form", "a=1&b=2", null).getResponseCode();
        assertEquals("application/x-www-form-urlencoded|null", tipo);
        assertEquals("a=1&b=2", recebido);
        WebUtil.getConnection(url + "/bytes", new byte[]{1, 2}, null).getResponseCode();
        assertEquals("application/octet-stream|null", tipo);
        assertEquals(200, WebUtil.getConnection(url + "/get", null, null).getResponseCode());
        assertEquals("b", WebUtil.getJSONString("{\"a\":\"b\"}", "a"));
        assertEquals("xy", WebUtil.getBuffer(new ByteArrayInputStream("x\ny".getBytes())));
    }
}
