/*
 * Tests LoginActivity, the launcher entry point, against the local test server. It also supplies
 * helpers the other screen tests reuse: abrir starts whatever activity the manifest marks as
 * launcher, digitar presses keypad buttons by label, and logar combines them into a full operator
 * login. On opening, the activity reads terminal keys from the server into WebTerminal statics,
 * and the tests wait for those values before typing. Apoio.limpar before each test and
 * pararServidor after it keep preferences and the server from carrying over.
 */
package br.com.calvovio.saida;

import static br.com.calvovio.Apoio.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.TipoCliente;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
    }

    /** Abre a atividade de entrada do manifesto, como o lançador. */
    static Activity abrir() throws Exception {
        // Resolves the launcher intent as the home screen would, so the test follows the manifest
        // instead of naming a class; loginDoOperador then asserts that this class is
        // LoginActivity.
        Intent launcher = Apoio.contexto().getPackageManager().getLaunchIntentForPackage(Apoio.contexto().getPackageName());
        Class<?> classe = Class.forName(launcher.getComponent().getClassName());
        // setup runs create, start and resume, and the launcher intent is passed so the activity
        // sees the same component and extras.
        return Robolectric.buildActivity(classe.asSubclass(Activity.class), launcher).setup().get();
    }

    /**
     * For each character, clicks every child of glTeclas whose label equals that character, so a
     * character with no matching button is skipped without error. Every child is cast to Button,
     * so the grid must hold only buttons.
     */
    static void digitar(Activity activity, String valor) {
        ViewGroup teclas = activity.findViewById(R.id.glTeclas);
        for (char c : valor.toCharArray()) {
            for (int i = 0; i < teclas.getChildCount(); i++) {
                Button tecla = (Button) teclas.getChildAt(i);
                if (tecla.getText().toString().equals(String.valueOf(c))) tecla.performClick();
            }
        }
    }

    /** Abre, lê as chaves do servidor e entra com a senha de um operador. */
    static Activity logar() throws Exception {
        Apoio.iniciarServidor();
        Activity login = abrir();
        // Waits until the server's exit password has arrived in WebTerminal, which shows that the
        // key read is done.
        esperar(() -> "8888".equals(WebTerminal.senhaSaida));
        digitar(login, "1234");
        login.findViewById(R.id.btEnter).performClick();
        // Returns once the server has accepted the operator and user id 5 is set; the activity
        // started by the login is left on login's shadow for the caller to pick up.
        esperar(() -> WebDispositivo.idUsuario == 5);
        return login;
    }

    @Test
    public void loginDoOperador() throws Exception {
        Apoio.iniciarServidor();
        Activity login = abrir();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.glTeclas).isShown());
        // The same read fills the client type, the default areas list and the configuration
        // password; tvInfo stays empty when loading succeeds.
        esperar(() -> "8888".equals(WebTerminal.senhaSaida));
        assertEquals(TipoCliente.EMAIL, WebTerminal.tipoCliente);
        assertEquals(Arrays.asList(1, 3), WebTerminal.areasPadrao);
        assertEquals("7777", WebDispositivo.senhaConfigurada);
        assertEquals("", ((TextView) login.findViewById(R.id.tvInfo)).getText().toString());

        digitar(login, "1234");
        // The display masks each digit with an asterisk.
        assertEquals("****", ((TextView) login.findViewById(R.id.tvDisplay)).getText().toString());
        login.findViewById(R.id.btEnter).performClick();
        // The next activity is started asynchronously after the server check, so peek polls
        // without consuming it, and getNextStartedActivity then takes it.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ComandaActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Integer.valueOf(5), WebDispositivo.idUsuario);
        assertEquals("1234", WebDispositivo.senhaUsuario);
        assertEquals("", ((TextView) login.findViewById(R.id.tvDisplay)).getText().toString());
    }

    @Test
    public void senhasDeConfiguracaoErradaVersaoESaida() throws Exception {
        String servidor = Apoio.iniciarServidor();
        Activity login = abrir();
        TextView tvInfo = login.findViewById(R.id.tvInfo);
        esperar(() -> "8888".equals(WebTerminal.senhaSaida));

        // Entering 2606 opens a dialog with the current server address in an EditText instead of
        // checking a password.
        digitar(login, "2606");
        login.findViewById(R.id.btEnter).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        EditText etServidor = (EditText) shadowOf(dialogo).getView();
        assertEquals(servidor, etServidor.getText().toString());
        etServidor.setText("127.0.0.1:1");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "127.0.0.1:1".equals(PreferenceManager.getDefaultSharedPreferences(login).getString("server", "")));
        esperar(() -> tvInfo.getText().toString().startsWith("Servidor 127.0.0.1:1 não respondeu"));

        // Restores the real address and calls Init on autenticacao directly, reloading the keys
        // without recreating the activity.
        PreferenceManager.getDefaultSharedPreferences(login).edit().putString("server", servidor).commit();
        ((LoginActivity) login).autenticacao.Init();
        esperar(() -> tvInfo.getText().length() == 0);
        // The server rejects "99", and the info line shows "Senha inválida".
        digitar(login, "99");
        login.findViewById(R.id.btEnter).performClick();
        esperar(() -> tvInfo.getText().toString().equals("Senha inválida"));

        // With WebTerminal.VersaoAPP set to "0.9", even the valid password ends in the update
        // prompt, and Enter is hidden.
        WebTerminal.VersaoAPP = "0.9";
        digitar(login, "1234");
        login.findViewById(R.id.btEnter).performClick();
        esperar(() -> tvInfo.getText().toString().contains("Clique aqui para atualizar"));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.btEnter).getVisibility());

        // Calls onClick directly with the hidden Enter button; the exit password 8888 finishes the
        // activity.
        digitar(login, "8888");
        ((LoginActivity) login).onClick(login.findViewById(R.id.btEnter));
        assertTrue(login.isFinishing());
    }

    @Test
    public void semServidorEVoltar() throws Exception {
        // Only a local exit password is stored and no server preference exists, so the screen
        // reports the missing server and the stored 4321 still works for exiting.
        PreferenceManager.getDefaultSharedPreferences(Apoio.contexto()).edit().putString("senha", "4321").commit();
        Activity login = abrir();
        assertEquals("Servidor não configurado.", ((TextView) login.findViewById(R.id.tvInfo)).getText().toString());
        // Back does not leave the screen; it only shows a toast asking for the exit password.
        login.onBackPressed();
        assertEquals("Digite a senha para sair", ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
        digitar(login, "4321");
        login.findViewById(R.id.btEnter).performClick();
        assertTrue(login.isFinishing());
    }
}
