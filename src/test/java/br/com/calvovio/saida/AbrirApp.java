package br.com.calvovio.saida;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.calvovio.Apoio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O app no Robolectric, o seu host aqui: abre a atividade de entrada do manifesto com a preferência
 * "server" apontando para -Dservidor e mostra a tela. Roda só quando pedido:
 * mvn -B test -Dtest=AbrirApp -Dservidor=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirApp {

    @Test
    public void abrir() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Apoio.contexto()).edit()
                .putString("server", System.getProperty("servidor", "127.0.0.1:8080")).commit();
        Activity tela = LoginActivityTest.abrir();
        TextView tvInfo = tela.findViewById(R.id.tvInfo);
        Apoio.esperar(() -> !tvInfo.getText().toString().startsWith("Lendo"));
        ViewGroup teclas = tela.findViewById(R.id.glTeclas);
        StringBuilder teclado = new StringBuilder();
        for (int i = 0; i < teclas.getChildCount(); i++) teclado.append(' ').append(((Button) teclas.getChildAt(i)).getText());
        System.out.println("\n== " + tela.getTitle() + " (" + tela.getClass().getSimpleName() + ")"
                + "\nInformação: " + tvInfo.getText()
                + "\nVisor: [" + ((TextView) tela.findViewById(R.id.tvDisplay)).getText() + "]"
                + "\nTeclado:" + teclado
                + "\nBotão: " + ((Button) tela.findViewById(R.id.btEnter)).getText() + "\n");
    }
}
