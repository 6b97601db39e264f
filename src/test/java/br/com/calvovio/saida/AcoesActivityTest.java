/*
 * Drives AcoesActivity under Robolectric against the local test server that Apoio starts, checking
 * the title text, background colour and visible buttons for each account state. Each test sets
 * WebPedido.idComanda before building the activity, because the activity reads that shared static
 * when it is created. Each test then waits for the lookup to finish before asserting. The server
 * is started fresh and state is cleared around every test, so an account closed in one test does
 * not affect the next.
 */
package br.com.calvovio.saida;

import static br.com.calvovio.Apoio.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.Utils.Colors;
import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.WS2.Model.SaldoComanda;
import br.com.calvovio.pdv7.WebPedido;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcoesActivityTest {

    /**
     * Activity and title view from the latest abrir call; both are replaced each time abrir runs,
     * so later confere calls check the newest activity.
     */
    private AcoesActivity acoes;
    private TextView tvTitulo;

    @Before
    public void setUp() throws Exception {
        // Clears state left by earlier tests, then points API at the host:port returned by
        // iniciarServidor, prefixed with the http scheme.
        Apoio.limpar();
        API.Configure("http://" + Apoio.iniciarServidor());
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
    }

    /**
     * Creates the activity without starting or resuming it and checks the loading state: the title
     * is the given search text and OK stays hidden until a result arrives. It then blocks until
     * the title no longer starts with "Buscando", so callers assert only on the finished lookup.
     */
    private void abrir(long idComanda, String buscando) {
        WebPedido.idComanda = idComanda;
        acoes = Robolectric.buildActivity(AcoesActivity.class).create().get();
        tvTitulo = acoes.findViewById(R.id.tvTitulo);
        assertEquals(buscando, tvTitulo.getText().toString());
        assertEquals(View.GONE, acoes.findViewById(R.id.btOK).getVisibility());
        esperar(() -> !tvTitulo.getText().toString().startsWith("Buscando"));
    }

    /**
     * Checks a result screen in one call; simNao true means the yes/no pair is visible and OK
     * hidden, and false means the reverse, so the two modes never overlap.
     */
    private void confere(String texto, int cor, boolean simNao) {
        assertEquals(texto, tvTitulo.getText().toString());
        assertEquals(cor, ((ColorDrawable) acoes.findViewById(R.id.llAcoes).getBackground()).getColor());
        assertEquals(simNao ? View.VISIBLE : View.GONE, acoes.findViewById(R.id.btSIM).getVisibility());
        assertEquals(simNao ? View.VISIBLE : View.GONE, acoes.findViewById(R.id.btNAO).getVisibility());
        assertEquals(simNao ? View.GONE : View.VISIBLE, acoes.findViewById(R.id.btOK).getVisibility());
    }

    @Test
    public void encerraComandaSemConsumo() throws Exception {
        abrir(11, "Buscando comanda...");
        confere("Comanda 11\nSem consumo\nDeseja encerrar a comanda?", Colors.Yellow, true);
        // Confirming sets "Fechando Comanda..." at once, before the close request returns.
        acoes.findViewById(R.id.btSIM).performClick();
        assertEquals("Fechando Comanda...", tvTitulo.getText().toString());
        esperar(() -> !tvTitulo.getText().toString().startsWith("Fechando"));
        confere("Comanda 11\nLiberada", Colors.LightGreen, false);
        // Asks the server directly to confirm that the close reached it; status 10 is the same
        // status the screen shows as Liberada in situacoesDaComanda.
        assertEquals(10, API.Service.SaldoComanda(11).execute().body().status);
        acoes.findViewById(R.id.btOK).performClick();
        assertTrue(acoes.isFinishing());
    }

    @Test
    public void comandaEmUsoTagEDesconhecida() {
        abrir(10, "Buscando comanda...");
        confere("Comanda 10\nMaria\nEm uso\nValor pendente de " + String.format("R$ %.2f", 20.0), Colors.LightPink, false);

        // 1000012 makes the activity search by tag; after the lookup, idComanda has been rewritten
        // to 12, the account the tag resolved to.
        abrir(1000012, "Buscando TAG...");
        assertEquals(12, WebPedido.idComanda);
        confere("Comanda 12\nJoão\nSem consumo\nDeseja encerrar a comanda?", Colors.Yellow, true);
        acoes.findViewById(R.id.btNAO).performClick();
        assertTrue(acoes.isFinishing());

        // An unknown account gives a pink error title with only OK.
        abrir(99, "Buscando comanda...");
        confere("Comanda 99 não encontrada", Colors.LightPink, false);
    }

    @Test
    public void recusaDoEncerramento() throws Exception {
        abrir(11, "Buscando comanda...");
        // Closing the account on the server first makes the activity's own close request fail, and
        // its message carries the server's status 10.
        API.Service.FecharComanda(11).execute();
        acoes.findViewById(R.id.btSIM).performClick();
        esperar(() -> !tvTitulo.getText().toString().startsWith("Fechando"));
        confere("Comanda 11 não pode ser encerrada (situação 10)", Colors.LightPink, false);
    }

    @Test
    public void situacoesDaComanda() {
        abrir(13, "Buscando comanda...");
        confere("Comanda 13\nLiberada", Colors.LightGreen, false);
        // Each row holds status, total, expected title and colour. Status 50 is the only row with
        // a pending value, formatted like the other R$ amounts. 77 shows the fallback for a status
        // with no case of its own.
        Object[][] casos = {
                {30, 0.0, "Comanda 13\nCancelada", Colors.Yellow},
                {40, 0.0, "Comanda 13\nPerdida", Colors.LightGray},
                {50, 40.0, "Comanda 13\nConta solicitada.\nValor pendente de " + String.format("R$ %.2f", 40.0), Colors.LightPink},
                {10, 0.0, "Comanda 13\nLiberada", Colors.LightGreen},
                {77, 0.0, "Comanda 13\nSituação desconhecida", Colors.LightPink}};
        for (Object[] caso : casos) {
            SaldoComanda saldo = new SaldoComanda();
            saldo.status = (Integer) caso[0];
            saldo.ValorTotal = (Double) caso[1];
            // Then is the callback that the lookup result goes through, so calling it directly
            // reuses one activity for all five rows without a server round trip.
            acoes.Then(saldo);
            confere((String) caso[2], (Integer) caso[3], false);
        }
    }
}
