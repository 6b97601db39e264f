/*
 * Tests ComandaActivity, the keypad screen reached after login, where a typed account number opens
 * AcoesActivity. The first test gets there through a real login, so the activity receives the
 * intent that LoginActivity started. The second test builds the activity directly after setting
 * WebDispositivo.idUsuario by hand. WebPedido.idComanda is reset before each test because the
 * activity writes the chosen number into it.
 */
package br.com.calvovio.saida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebPedido;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ComandaActivityTest {

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
        WebPedido.idComanda = 0;
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
    }

    /**
     * Sends only a key-up event, straight to onKeyUp, which is where the activity handles physical
     * keys.
     */
    private static void tecla(ComandaActivity activity, int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void comandaDigitadaAbreAcoes() throws Exception {
        Intent aberta = shadowOf(LoginActivityTest.logar()).getNextStartedActivity();
        ComandaActivity comanda = Robolectric.buildActivity(ComandaActivity.class, aberta).setup().get();
        TextView visor = comanda.findViewById(R.id.tvDisplay);
        // A physical key 1 and an on-screen 0 both feed the same display, giving "10".
        tecla(comanda, KeyEvent.KEYCODE_1);
        LoginActivityTest.digitar(comanda, "0");
        assertEquals("10", visor.getText().toString());
        // After DEL no activity has been started; only ENTER submits.
        tecla(comanda, KeyEvent.KEYCODE_DEL);
        assertNull(shadowOf(comanda).getNextStartedActivity());
        // ENTER stores 10 in idComanda, starts AcoesActivity and empties the display for the next
        // account.
        tecla(comanda, KeyEvent.KEYCODE_ENTER);
        assertEquals(10, WebPedido.idComanda);
        assertEquals(AcoesActivity.class.getName(), shadowOf(comanda).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", visor.getText().toString());
    }

    @Test
    public void zeroNaoAbreECancelarSai() {
        // A logged-in user id keeps the activity open; the last line shows that without one it
        // finishes at once.
        WebDispositivo.idUsuario = 5;
        ActivityController<ComandaActivity> controller = Robolectric.buildActivity(ComandaActivity.class).setup();
        ComandaActivity comanda = controller.get();
        // Zero is refused: Enter starts nothing and leaves idComanda at 0.
        LoginActivityTest.digitar(comanda, "0");
        comanda.findViewById(R.id.btEnter).performClick();
        assertNull(shadowOf(comanda).getNextStartedActivity());
        assertEquals(0, WebPedido.idComanda);

        // A pause and resume cycle does not close the screen while a user is set.
        controller.pause().resume();
        assertFalse(comanda.isFinishing());
        // Cancel logs the operator out, resetting idUsuario to 0 and senhaUsuario to "0", and
        // finishes the activity.
        comanda.findViewById(R.id.btCancel).performClick();
        assertEquals(Integer.valueOf(0), WebDispositivo.idUsuario);
        assertEquals("0", WebDispositivo.senhaUsuario);
        assertTrue(comanda.isFinishing());

        // With idUsuario now 0, a freshly set-up activity finishes immediately.
        assertTrue(Robolectric.buildActivity(ComandaActivity.class).setup().get().isFinishing());
    }
}
