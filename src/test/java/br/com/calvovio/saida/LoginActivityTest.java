package br.com.calvovio.saida;

import static br.com.calvovio.Apoio.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.TipoCliente;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    private Activity abrir() throws Exception {
        Intent launcher = Apoio.contexto().getPackageManager().getLaunchIntentForPackage(Apoio.contexto().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classe, launcher).setup();
        return controller.get();
    }

    static void digitar(Activity activity, String valor) {
        ViewGroup teclas = activity.findViewById(R.id.glTeclas);
        for (char c : valor.toCharArray()) {
            for (int i = 0; i < teclas.getChildCount(); i++) {
                Button tecla = (Button) teclas.getChildAt(i);
                if (tecla.getText().toString().equals(String.valueOf(c))) tecla.performClick();
            }
        }
        activity.findViewById(R.id.btEnter).performClick();
    }

    @Test
    public void loginDoOperador() throws Exception {
        Apoio.iniciarServidor();
        Activity login = abrir();
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.glTeclas).getVisibility());
        esperar(() -> "8888".equals(WebTerminal.senhaSaida));
        assertEquals(TipoCliente.EMAIL, WebTerminal.tipoCliente);
        assertEquals("7777", WebDispositivo.senhaConfigurada);

        digitar(login, "1234");
        esperar(() -> shadowOf(login).getNextStartedActivity() != null || WebDispositivo.idUsuario == 5);
        assertEquals(Integer.valueOf(5), WebDispositivo.idUsuario);
    }

    @Test
    public void semServidor() throws Exception {
        Activity login = abrir();
        TextView tvInfo = login.findViewById(R.id.tvInfo);
        assertEquals("Servidor não configurado.", tvInfo.getText().toString());
        login.onBackPressed();
        assertEquals("Digite a senha para sair", ShadowToast.getTextOfLatestToast());
    }
}
