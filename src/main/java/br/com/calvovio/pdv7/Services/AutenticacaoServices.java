/*
 * Drives the login of the exit terminal and reports each outcome through resultado, which stores
 * the text in result before calling then with the success flag, so the callback can read result.
 * Init loads the local configuration, points API at the server and reads its configuration keys.
 * Config lets the operator change the server address and runs Init again. ValidaUsuario checks the
 * local exit and configuration passwords first and only then asks the server.
 */
package br.com.calvovio.pdv7.Services;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.WS2.Promise;
import br.com.calvovio.pdv7.WS2.PromiseThen;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

/**
 * Login do terminal de saída. O resultado vai a then e fica em result: EXIT, CONFIG, OK,
 * "download:caminho" ou, com false, a mensagem de erro.
 */
public class AutenticacaoServices extends BaseServices {

    public String result = "";
    private final PromiseThen<Boolean> then;

    public AutenticacaoServices(Activity activity, TextView tvInfo, PromiseThen<Boolean> then) {
        super(activity, tvInfo);
        this.then = then;
    }

    /**
     * Lê a configuração local e, com um servidor configurado, as chaves do servidor.
     */
    public void Init() {
        LocalConfigServices.Load(activity);
        if (WebTerminal.server.length() == 0) {
            resultado(false, "Servidor não configurado.");
            return;
        }
        // API.Configure leaves API.Service null when it rejects the URL, and ValidaUsuario reports
        // that as an unconfigured server.
        API.Configure("http://" + WebTerminal.server);
        new ConfiguracaoServices(this, ok -> {
            // Only a failure is reported here; mensagem is the progress text last set through
            // DialogShow.
            if (!ok) resultado(false, "Servidor " + WebTerminal.server + " não respondeu:\n" + mensagem);
        });
    }

    /**
     * Pede o endereço do servidor (endereço:porta), grava-o e lê a configuração de novo.
     */
    public void Config() {
        final EditText etServidor = new EditText(activity);
        etServidor.setText(WebTerminal.server);
        new AlertDialog.Builder(activity)
                .setTitle("Servidor (endereço:porta)")
                .setView(etServidor)
                .setPositiveButton("OK", (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putString(WebTerminal.prefServer, etServidor.getText().toString().trim()).apply();
                    Init();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public void ValidaUsuario(final String senha) {
        // The local passwords are matched before any server call, so EXIT and CONFIG work even
        // without a server.
        if (senha.equals(WebTerminal.senhaSaida)) {
            resultado(true, "EXIT");
            return;
        }
        if (senha.equals(WebTerminal.senhaConfig)) {
            resultado(true, "CONFIG");
            return;
        }
        if (API.Service == null) {
            resultado(false, "Servidor não configurado.");
            return;
        }
        DialogShow("Validando senha...");
        // These callbacks run on the main thread, because API.Configure posts Retrofit callbacks
        // there.
        API.Service.AutenticarSaida(senha, WebTerminal.VersaoAPP, WebTerminal.identificacao).enqueue(new Promise<>(acesso -> {
            DialogHide();
            // When the server returns a download path, no user id or password is stored, and then
            // receives true with result set to "download:" followed by the path.
            if (acesso.download != null) {
                resultado(true, "download:" + acesso.download);
                return;
            }
            // The logged-in operator is kept in WebDispositivo's static fields, which the rest of
            // the app shares.
            WebDispositivo.idUsuario = acesso.idUsuario;
            WebDispositivo.senhaUsuario = senha;
            resultado(true, "OK");
        }, erro -> resultado(false, erro)));
    }

    private void resultado(boolean ok, String result) {
        this.result = result;
        then.Then(ok);
    }
}
