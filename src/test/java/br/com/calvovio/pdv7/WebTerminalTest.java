/*
 * Checks terminal start-up from defaults and from saved preferences, and the loading of print
 * areas from the substitute server with the areas.xml WebCache file as fallback. The private
 * static arrays of WebTerminal are read by reflection.
 */
package br.com.calvovio.pdv7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.Services.LocalConfigServices;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.io.File;
import java.lang.reflect.Field;

import lib.Util;
import lib.WebCache;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTerminalTest {

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
    }

    /**
     * Reads a private static array of WebTerminal by name.
     */
    private static Object[] areas(String campo) throws Exception {
        Field f = WebTerminal.class.getDeclaredField(campo);
        f.setAccessible(true);
        return (Object[]) f.get(null);
    }

    private static String[] texto(String campo) throws Exception {
        Object[] valores = areas(campo);
        String[] ret = new String[valores.length];
        // The arrays hold CharSequence values, so each is turned into a String for comparison.
        for (int i = 0; i < valores.length; i++) ret[i] = valores[i].toString();
        return ret;
    }

    @Test
    public void inicioDoTerminal() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A first start with nothing saved: the test expects no error text, the default passwords,
        // table 1 and the /pdv7 path.
        assertNull(WebTerminal.initCardapio(activity, TipoPDV.CARDAPIO));
        assertEquals(TipoPDV.CARDAPIO, WebDispositivo.tipoPdv);
        assertEquals("9999", WebTerminal.senhaSaida);
        assertEquals("2606", WebTerminal.senhaConfig);
        assertEquals("MESA", WebTerminal.usarComanda);
        assertEquals(1, WebPedido.idMesa);
        assertEquals("/pdv7", Util.Path);
        assertTrue(SQLiteData.getInstance(activity).OK);
        assertTrue(WebTerminal.initMySQL(activity));

        WebPedido.idTipoPedido = 3;
        WebDispositivo.idPDV = 4;
        WebDispositivo.idUsuario = 7;
        WebDispositivo.dataLayout = "grade";
        WebTerminal.save(activity);
        // Written straight to the preferences; the statics are then reset so the next initCardapio
        // must take them from storage.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mesa", "12").putString("server", "retaguarda:81").commit();
        WebPedido.idTipoPedido = 0;
        WebDispositivo.tipoPdv = TipoPDV.NENHUM;
        assertNull(WebTerminal.initCardapio(activity, TipoPDV.CARDAPIO));
        assertEquals(3, WebPedido.idTipoPedido);
        assertEquals(4, WebDispositivo.idPDV);
        assertEquals(Integer.valueOf(7), WebDispositivo.idUsuario);
        assertEquals("grade", WebDispositivo.dataLayout);
        assertEquals(12, WebPedido.idMesa);
        assertEquals("retaguarda:81", WebTerminal.server);

        WebTerminal.senhaSaida = "1";
        // LocalConfigServices.Load puts senhaSaida back to 9999 but keeps the saved server.
        LocalConfigServices.Load(activity);
        assertEquals("9999", WebTerminal.senhaSaida);
        assertEquals("retaguarda:81", WebTerminal.server);
        assertEquals("1.0", WebTerminal.VersaoAPP);
        assertEquals(WebTerminal.identificacao, new Identificacao(activity).identificar());
    }

    @Test
    public void areasDeImpressaoECache() throws Exception {
        String servidor = Apoio.iniciarServidor();
        WebTerminal.loadAreas(servidor);
        // Entry 0 "(nunhuma)" comes first, ahead of the four server areas.
        assertArrayEquals(new String[]{"0", "1", "2", "3", "4"}, texto("AreasValues"));
        assertArrayEquals(new String[]{"(nunhuma)", "Cozinha", "Bar", "Caixa", "Delivery"}, texto("AreasName"));
        WebTerminal.loadAreasConta(servidor);
        assertArrayEquals(new String[]{"3"}, texto("areasContaValues"));
        assertArrayEquals(new String[]{"Caixa"}, texto("areasContaName"));

        // With the server stopped and the array emptied, the five entries come back from the
        // areas.xml file the earlier call wrote.
        Apoio.pararServidor();
        Field f = WebTerminal.class.getDeclaredField("AreasValues");
        f.setAccessible(true);
        f.set(null, new CharSequence[0]);
        WebTerminal.loadAreas(servidor);
        assertEquals(5, areas("AreasValues").length);

        File cache = new File(Environment.getExternalStorageDirectory().getPath() + WebCache.Path, "areas.xml");
        // Replacing the file proves loadAreasConta reads it: the tipo 0 areas 1 and 5 are kept and
        // the tipo 2 area is not.
        FileUtils.writeStringToFile(cache, "<areas><status>1</status>"
                + "<areaImpressao><idAreaImpressao>1</idAreaImpressao><nome>Cozinha</nome><tipo>0</tipo></areaImpressao>"
                + "<areaImpressao><idAreaImpressao>4</idAreaImpressao><nome>Delivery</nome><tipo>2</tipo></areaImpressao>"
                + "<areaImpressao><idAreaImpressao>5</idAreaImpressao><nome>Terraço</nome><tipo>0</tipo></areaImpressao></areas>", "UTF-8");
        WebTerminal.loadAreasConta(servidor);
        assertArrayEquals(new String[]{"1", "5"}, texto("areasContaValues"));
        assertArrayEquals(new String[]{"Cozinha", "Terraço"}, texto("areasContaName"));

        // An empty server address still yields the five cached entries.
        WebTerminal.loadAreas("");
        assertEquals(5, areas("AreasValues").length);
        cache.delete();
        // With no server and no file, Load returns false even with no age limit.
        assertTrue(!WebCache.Load("http://" + servidor + "/AreaImpressao.asmx", "ListarAreaImpressao", "areas.xml", false, -1));
    }
}
