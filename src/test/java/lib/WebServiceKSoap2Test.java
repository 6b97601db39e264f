/*
 * Calls WebServiceKSoap2 against SOAP endpoints on the local test server and checks how results
 * and failures are exposed. Invoque returns true or false, keeping the response for the getters or
 * an error text for getError. With false as a second constructor argument, the response is kept as
 * a SoapObject, and the string getter returns null. WebUtil.TimeOut and SLEEPDATA are shared
 * statics, so tearDown restores them.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.calvovio.Apoio;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceKSoap2Test {

    private String servidor;

    @Before
    public void setUp() throws Exception {
        servidor = "http://" + Apoio.iniciarServidor();
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
        // Restoring the statics here undoes the changes made in erros even when that test fails
        // midway.
        WebUtil.TimeOut = 20000;
        WebServiceKSoap2.SLEEPDATA = 100;
    }

    @Test
    public void respostasDoServico() throws Exception {
        WebServiceKSoap2 ws = new WebServiceKSoap2(servidor + "/AreaImpressao.asmx");
        // A null parameter table is accepted for methods without arguments.
        assertTrue(ws.Invoque("ListarAreaImpressao", null));
        // getResponseXMLvalue reads one element's text from the parsed document, while the
        // document itself holds four areaImpressao elements.
        assertEquals("Cozinha", ws.getResponseXMLvalue("nome"));
        assertEquals(4, ws.getResponseXML().getElementsByTagName("areaImpressao").getLength());
        assertTrue(ws.getXMLvalueEquals("status", "1"));
        assertFalse(ws.getXMLvalueEquals("descricaoErro", "1"));
        // In XML mode no SoapObject is kept.
        assertNull(ws.getResponseObject());

        WebServiceKSoap2 pdv = new WebServiceKSoap2(servidor + "/Dispositivo.asmx", false);
        Hashtable<String, Object> par = new Hashtable<>();
        par.put("chaveHardware", "chave-1");
        par.put("idTipoPdv", 2);
        assertTrue(pdv.Invoque("RegistrarPDV", par));
        SoapObject registro = pdv.getResponseObject();
        // The server builds the device name from the new id, and both are read as properties of
        // the SoapObject.
        assertEquals("Saída " + registro.getProperty("idPDV"), registro.getProperty("nome").toString());
        assertNull(pdv.getResponseString());

        WebServiceKSoap2 produtos = new WebServiceKSoap2(servidor + "/produto.asmx");
        par.clear();
        par.put("dtUltimaVerificacao", "ontem");
        assertTrue(produtos.Invoque("ListarProdutos", par));
        // A call the service answers but refuses comes back with status 0, and
        // getResponseErroString matches the descricaoErro element.
        assertTrue(produtos.getXMLvalueEquals("status", "0"));
        assertEquals(produtos.getResponseXMLvalue("descricaoErro"), produtos.getResponseErroString());
    }

    @Test
    public void erros() {
        WebServiceKSoap2 ws = new WebServiceKSoap2(servidor + "/produto.asmx");
        // Each kind of failure has its own message: WS1 for a SOAP fault, WS3 for an unknown page,
        // plain "Time Out" for a timeout, and WS2 for IO errors.
        assertFalse(ws.Invoque("Desconhecido", null));
        assertEquals("[WS1] Erro Soap: Método desconhecido: Desconhecido", ws.getError());

        String pagina = servidor + "/naoexiste.asmx";
        ws = new WebServiceKSoap2(pagina);
        assertFalse(ws.Invoque("ListarProdutos", null));
        assertEquals("[WS3] Erro Fatal: WebService no encontrado!\n" + pagina, ws.getError());

        // With TimeOut at 1 and SLEEPDATA at 500, the call ends in "Time Out".
        WebUtil.TimeOut = 1;
        WebServiceKSoap2.SLEEPDATA = 500;
        ws = new WebServiceKSoap2(servidor + "/AreaImpressao.asmx");
        assertFalse(ws.Invoque("ListarAreaImpressao", null));
        assertEquals("Time Out", ws.getError());

        WebUtil.TimeOut = 20000;
        // Once the server is stopped, the call fails at the IO level; the message is passed as the
        // assertion text, so any mismatch shows it.
        Apoio.pararServidor();
        ws = new WebServiceKSoap2(servidor + "/AreaImpressao.asmx");
        assertFalse(ws.Invoque("ListarAreaImpressao", null));
        assertTrue(ws.getError(), ws.getError().startsWith("[WS2] Erro IO: "));
    }
}
