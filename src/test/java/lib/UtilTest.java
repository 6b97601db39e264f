/*
 * Checks static Util helpers: Brazilian CPF and CNPJ validation, lenient number and date parsing,
 * text files under a settable base folder, and spinner binding plus version lookup on a
 * Robolectric activity. On bad input the parsers return 0, an empty list, a given default or null
 * instead of throwing, and the tests pin down each of those fallbacks.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void documentos() {
        // Punctuated and bare forms are both accepted. Changing either check digit fails, as does
        // an all-ones number or one with ten digits, and null gives false instead of an exception.
        assertTrue(Util.ValidaCPF("111.444.777-35"));
        assertTrue(Util.ValidaCPF("11144477735"));
        assertFalse(Util.ValidaCPF("111.444.777-36"));
        assertFalse(Util.ValidaCPF("111.444.777-05"));
        assertFalse(Util.ValidaCPF("11111111111"));
        assertFalse(Util.ValidaCPF("1114447773"));
        assertFalse(Util.ValidaCPF(null));
        assertTrue(Util.ValidaCNPJ("11.222.333/0001-81"));
        // Spaces around a CNPJ are tolerated; thirteen digits or all ones fail.
        assertTrue(Util.ValidaCNPJ(" 11222333000181 "));
        assertFalse(Util.ValidaCNPJ("11.222.333/0001-82"));
        assertFalse(Util.ValidaCNPJ("11.222.333/0001-71"));
        assertFalse(Util.ValidaCNPJ("11111111111111"));
        assertFalse(Util.ValidaCNPJ("1122233300018"));
    }

    @Test
    public void numerosEDatas() {
        assertEquals(Integer.valueOf(12), Util.getInt("12"));
        // A leading space makes getInt fall back to 0, and so does null.
        assertEquals(Integer.valueOf(0), Util.getInt(" 5"));
        assertEquals(Integer.valueOf(0), Util.getInt(null));
        assertEquals(Long.valueOf(12345678901L), Util.getLong("12345678901"));
        assertEquals(Long.valueOf(0), Util.getLong("x"));
        // GetDouble reads a comma as the decimal separator, and doubleAsString writes a dot for
        // thousands and a comma for decimals.
        assertEquals(1.5, Util.GetDouble("1,5"), 0);
        assertEquals(0, Util.GetDouble("um"), 0);
        assertEquals("1.234,50", Util.doubleAsString(1234.5));
        // An empty item between commas becomes 0, and null gives an empty list.
        assertEquals(Arrays.asList(1, 0, 3), Util.StringArrayInt("1,,3"));
        assertEquals(List.of(), Util.StringArrayInt(null));

        Date d = new Date(1767000000123L);
        Date padrao = new Date(0);
        // Round trip: text written by GetDateString in each format is read back by getDate as the
        // same instant. The millisecond formats use a time with millis, and the others use a
        // whole-second time because they drop them.
        for (String formato : new String[]{Util.dateformatUTCMS, Util.dateformatSOAP})
            assertEquals(d, Util.getDate(Util.GetDateString(d, formato), padrao));
        Date semMs = new Date(1767000000000L);
        for (String formato : new String[]{"yyyy-MM-dd HH:mm:ss", Util.dateformatBR})
            assertEquals(semMs, Util.getDate(Util.GetDateString(semMs, formato), padrao));
        // Unparseable or empty text returns the given default.
        assertEquals(padrao, Util.getDate("ontem", padrao));
        assertEquals(padrao, Util.getDate("", padrao));
        // Text in dateformatUTC still parses when dateformatUTCMS is the format passed, and null
        // returns the default.
        assertEquals(semMs, Util.GetDateTime(Util.GetDateString(semMs, Util.dateformatUTC), padrao, Util.dateformatUTCMS));
        assertEquals(padrao, Util.GetDateTime(null, padrao, Util.dateformatUTC));
    }

    @Test
    public void arquivosNaPastaPadrao() throws Exception {
        // Path sets the base folder for the relative file names below, and WriteText returns the
        // full path it wrote.
        Util.Path = "/util";
        Date data = new Date(1767000000000L);
        assertTrue(Util.WriteText("a.txt", "linha 1\nlinha 2", data).endsWith("/util/a.txt"));
        // LoadText joins the lines with no separator, so the newline is lost.
        assertEquals("linha 1linha 2", Util.LoadText("a.txt"));
        // GetDateFile returns the date that was passed to WriteText.
        assertEquals(data, Util.GetDateFile("a.txt"));
        assertTrue(Util.Exist("a.txt"));
        // Exist with a second argument looks inside that subfolder.
        assertFalse(Util.Exist("a.txt", "sub"));
        // TryWriteText returns false on failure instead of throwing; the write into sub/ succeeds,
        // while the one into x/y/ fails.
        assertTrue(Util.TryWriteText("sub/b.txt", "b", null));
        assertTrue(Util.Exist("b.txt", "sub"));
        assertFalse(Util.TryWriteText("x/y/c.txt", "c", null));
        assertNull(Util.LoadText("nao.txt"));
        assertNull(Util.GetDateFile("nao.txt"));

        // With null, deleteDirectory acts on the base folder: it returns false when passed false,
        // and true when passed true, after which the base folder no longer exists.
        assertTrue(Util.TryWriteText("vazia/.x", "", null));
        assertTrue(new java.io.File(Util.getDefaultPath(), "vazia/.x").delete());
        assertFalse(Util.deleteDirectory(null, false));
        assertTrue(Util.deleteDirectory(null, true));
        assertFalse(new java.io.File(Util.getDefaultPath()).exists());
    }

    @Test
    public void telaEVersao() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner spinner = new Spinner(activity);
        // Selects the item equal to the given value; with null the first item is selected.
        Util.SpinnerBind(spinner, new String[]{"a", "b", "c"}, "b");
        assertEquals(3, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        Util.SpinnerBind(spinner, new String[]{"a", "b"}, null);
        assertEquals(0, spinner.getSelectedItemPosition());
        // GetVersion reads the version name of the app's package, here "1.0".
        assertEquals("1.0", Util.GetVersion(activity));
    }
}
