package br.com.calvovio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.calvovio.pdv7.Idioma;
import br.com.calvovio.pdv7.Services.LoadServices;
import br.com.calvovio.pdv7.TipoPDV;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRetaguarda;

/**
 * Apoio dos testes: o servidor de retaguarda substituto, o estado estático da biblioteca e a espera
 * pelas respostas que chegam na thread principal.
 */
public final class Apoio {

    public static ServidorRetaguarda servidor;

    /** Sobe um servidor novo (dados do arquivo) e o grava na preferência "server", como faz o usuário. */
    public static String iniciarServidor() throws Exception {
        pararServidor();
        servidor = new ServidorRetaguarda("stubs/servidor/dados.xml");
        String endereco = "127.0.0.1:" + servidor.iniciar(0);
        PreferenceManager.getDefaultSharedPreferences(contexto()).edit().putString(WebTerminal.prefServer, endereco).commit();
        return endereco;
    }

    public static void pararServidor() {
        if (servidor != null) servidor.parar();
        servidor = null;
    }

    public static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /** Estado estático como num aparelho recém-ligado (o Robolectric mantém as classes entre testes). */
    public static void limpar() throws Exception {
        Field instancia = SQLiteData.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        LoadServices.task = null;
        LoadServices.LoadError = null;
        LoadServices.LoadStatus = null;
        WebDispositivo.tipoPdv = TipoPDV.NENHUM;
        WebDispositivo.idUsuario = 0;
        WebTerminal.server = "";
        WebTerminal.multicategoria = true;
        WebTerminal.verifImagens = false;
        WebTerminal.idiomaAtual = Idioma.xx_XX;
    }

    /** Roda a thread principal até a condição valer (20 s no máximo). */
    public static void esperar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("Tempo esgotado");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Apoio() {
    }
}
