/*
 * Drives ConfiguracaoServices by hand with a list of server key/value pairs and checks the
 * WebTerminal statics it sets, the ConfigLoad log, the TextView and each boolean it reports.
 */
package br.com.calvovio.pdv7.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.TipoCliente;
import br.com.calvovio.pdv7.TipoPDV;
import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.WS2.Model.ConfigKeyPar;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoServicesTest {

    private static ConfigKeyPar par(String chave, String valor) {
        ConfigKeyPar par = new ConfigKeyPar();
        par.chave = chave;
        par.valor = valor;
        return par;
    }

    @Test
    public void chavesDoServidor() throws Exception {
        Apoio.limpar();
        WebDispositivo.tipoPdv = TipoPDV.SAIDA;
        WebTerminal.areasPadrao = new ArrayList<>();
        // Preset so the null SenhaMesa value can be seen leaving it unchanged.
        WebTerminal.senhaMesa = "555";
        API.Service = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(activity);
        List<Boolean> respostas = new ArrayList<>();
        ConfiguracaoServices config = new ConfiguracaoServices(new BaseServices(activity, tv), respostas::add);
        // The constructor already reports false once.
        assertEquals(Arrays.asList(false), respostas);

        // "1, x,4" checks that spaces are trimmed and a non-number is skipped; the null value and
        // null key pairs are left out of ConfigLoad, and an unknown key is logged with " ?".
        config.Then(Arrays.asList(par("TipoCliente", "2"), par("AreasPadrao", "1, x,4"), par("ImpressaoConta", "3"),
                par("SenhaMesa", null), par("Desconhecida", "1"), par(null, "1"), par("UsarAreas", "1")));
        assertEquals(TipoCliente.TELEFONE, WebTerminal.tipoCliente);
        assertEquals(Arrays.asList(1, 4), WebTerminal.areasPadrao);
        assertEquals(3, WebTerminal.impressaoConta);
        assertEquals("555", WebTerminal.senhaMesa);
        assertTrue(WebTerminal.usarAreas);
        assertEquals("\nTipoCliente: 2\nAreasPadrao: 1, x,4\nImpressaoConta: 3\nDesconhecida: 1 ?\nUsarAreas: 1", ConfiguracaoServices.ConfigLoad);
        // A successful Then appends true; Catch appends false after putting the message in the
        // TextView.
        assertEquals(Arrays.asList(false, true), respostas);
        assertEquals("", tv.getText().toString());

        config.Catch("Failed to connect");
        assertEquals("Failed to connect", tv.getText().toString());
        assertEquals(Arrays.asList(false, true, false), respostas);
    }
}
