/*
 * Fetches a fixed set of configuration keys from the remote API for this device's PDV type and id,
 * then copies each returned value into static fields of WebDispositivo and WebTerminal. The
 * constructor shows a loading dialog and wraps the caller's callback in finalResult, with this
 * object as its error handler. It then enqueues the request with this object handling both success
 * and error. Then applies the list, rebuilds the ConfigLoad summary, resolves true and hides the
 * dialog. Catch shows the error text and resolves false, so the caller learns the outcome only
 * through the callback it passed in.
 */
package br.com.calvovio.pdv7.Services;

import android.util.Log;

import br.com.calvovio.pdv7.TipoCliente;
import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.WS2.Model.ConfigKeyPar;
import br.com.calvovio.pdv7.WS2.Promise;
import br.com.calvovio.pdv7.WS2.PromiseCatch;
import br.com.calvovio.pdv7.WS2.PromiseThen;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import java.util.List;

import lib.Util;

public class ConfiguracaoServices implements PromiseThen<List<ConfigKeyPar>>, PromiseCatch
{

    /**
     * Supplies the dialog that is shown while loading and reused to display an error.
     */
    BaseServices base;

    /**
     * Resolved true after a returned list has been applied, or false when building the request
     * throws or the request fails.
     */
    Promise<Boolean> finalResult;

    /**
     * Rebuilt on each successful load with one "key: value" line per key that has a value; keys
     * with no branch below get " ?" appended.
     */
    public static String ConfigLoad = "";

    public ConfiguracaoServices(BaseServices base, final PromiseThen<Boolean> f)
    {
        this.base = base;
        this.base.DialogShow("Lendo Configuracoes...");
        finalResult = new Promise<>(f, this);
        try {
            // Each key here has a branch in Then; a key added here without a branch there is only
            // logged and marked with " ?".
            String[] keys = {"ChaveUsuario", "SenhaSaida", "AbrirComanda", "ClienteCPFObrigatorio", "ClienteRGObrigatorio", "ClienteDataNascimentoObrigatorio", "SolicitarRef", "SolicitarPessoas", "MostrarResumo", "MostrarLista", "TipoCliente", "ImpressaoConta", "AutenticarSempre", "ProdutoViagem", "AskPrice", "UsarAreas", "AreasPadrao", "ReferenciaMesa", "ComandaComCheckin", "MostrarFecharConta", "SenhaMesa", "usarComanda", "VerifImagens"};
            // This needs WebDispositivo.tipoPdv to be set; if it is null, the exception lands in
            // the catch below and the result is false.
            int idTipo = WebDispositivo.tipoPdv.getIdTipoPdv();
            API.Service.LerConfiguracoes(keys, idTipo, WebDispositivo.idPDV, true).enqueue(new Promise<>(this, this, false));
        } catch (Exception erro) {
            // Any exception while building or enqueuing the request resolves the result false at
            // once.
            Log.e(Util.APP, "erro ChaveUsuario", erro);
            finalResult.Resolve(false);
        }
    }

    @Override
    public void Then(List<ConfigKeyPar> list)
    {
        // Cleared so the summary reflects only this response.
        ConfigLoad = "";
        for (ConfigKeyPar keypar : list) {
            // Entries without a key are skipped silently.
            if (keypar.chave == null) {
                continue;
            }
            // A null value means the key is not configured on the server, so the field keeps
            // whatever it held before, such as the defaults from LocalConfigServices.Load.
            if (keypar.valor == null) {
                Log.d(Util.APP, "Configuração não existe: " + keypar.chave);
                continue;
            }
            // For example, key SolicitarRef with value "1" appends "\nSolicitarRef: 1".
            ConfigLoad = ConfigLoad + "\n" + keypar.chave + ": " + keypar.valor;
            if (keypar.chave.equals("ChaveUsuario")) WebDispositivo.senhaConfigurada = keypar.valor;
            else if (keypar.chave.equals("SenhaSaida")) WebTerminal.senhaSaida = keypar.valor;
            else if (keypar.chave.equals("AbrirComanda")) WebTerminal.abrirComanda = keypar.valor;
            else if (keypar.chave.equals("ClienteCPFObrigatorio")) {
                // For every flag key, only the exact string "1" gives true; "0", "true" or " 1"
                // all give false.
                WebTerminal.ClienteCPFObrigatorio = keypar.valor.equals("1");
            } else if (keypar.chave.equals("ClienteRGObrigatorio")) {
                WebTerminal.ClienteRGObrigatorio = keypar.valor.equals("1");
            } else if (keypar.chave.equals("ClienteDataNascimentoObrigatorio")) {
                WebTerminal.ClienteDataNascimentoObrigatorio = keypar.valor.equals("1");
            } else if (keypar.chave.equals("SolicitarRef")) {
                WebTerminal.solicitarRef = keypar.valor.equals("1");
            } else if (keypar.chave.equals("SolicitarPessoas")) {
                WebTerminal.solicitarpessoas = keypar.valor.equals("1");
            } else if (keypar.chave.equals("MostrarResumo")) {
                WebTerminal.mostrarResumo = keypar.valor.equals("1");
            } else if (keypar.chave.equals("MostrarLista")) {
                WebTerminal.mostrarLista = keypar.valor.equals("1");
            } else if (keypar.chave.equals("TipoCliente")) {
                // A value other than "0", "1" or "2" leaves tipoCliente unchanged.
                if (keypar.valor.equals("0")) WebTerminal.tipoCliente = TipoCliente.CPFCNPJ;
                else if (keypar.valor.equals("1")) WebTerminal.tipoCliente = TipoCliente.EMAIL;
                else if (keypar.valor.equals("2")) WebTerminal.tipoCliente = TipoCliente.TELEFONE;
            } else if (keypar.chave.equals("ImpressaoConta")) {
                // The value must be an integer string; otherwise parseInt throws
                // NumberFormatException, and this method has no handler for it.
                WebTerminal.impressaoConta = Integer.parseInt(keypar.valor);
            } else if (keypar.chave.equals("AutenticarSempre")) {
                WebTerminal.autenticarSempre = keypar.valor.equals("1");
            } else if (keypar.chave.equals("AskPrice")) {
                WebTerminal.askprice = keypar.valor.equals("1");
            } else if (keypar.chave.equals("UsarAreas")) {
                WebTerminal.usarAreas = keypar.valor.equals("1");
            } else if (keypar.chave.equals("AreasPadrao")) {
                // Parses a comma list: "1, 3,x" adds 1 and 3, and x is skipped by the empty catch.
                // The values are added to whatever the list already holds;
                // LocalConfigServices.Load is what replaces it with an empty list.
                for (String str : keypar.valor.split(",")) {
                    try {
                        WebTerminal.areasPadrao.add(Integer.parseInt(str.trim()));
                    } catch (Exception erro) {
                    }
                }
            } else if (keypar.chave.equals("ReferenciaMesa")) {
                WebTerminal.referenciaMesa = keypar.valor.equals("1");
            } else if (keypar.chave.equals("ComandaComCheckin")) {
                WebTerminal.ComandaComCheckin = keypar.valor.equals("1");
            } else if (keypar.chave.equals("MostrarFecharConta")) {
                WebTerminal.MostrarFecharConta = keypar.valor.equals("1");
            } else if (keypar.chave.equals("ProdutoViagem")) {
                WebTerminal.ProdutoViagem = keypar.valor.equals("1");
            } else if (keypar.chave.equals("usarComanda")) {
                // Stored as the raw string, matching the "NAO" default set in LocalConfigServices.
                WebTerminal.usarComanda = keypar.valor;
            } else if (keypar.chave.equals("SenhaMesa")) {
                WebTerminal.senhaMesa = keypar.valor;
            } else if (keypar.chave.equals("VerifImagens")) {
                WebTerminal.verifImagens = keypar.valor.equals("1");
            } else {
                // Marks the summary line of a key that has no matching field.
                ConfigLoad += " ?";
                Log.d(Util.APP, "Configuração sem correspondência: " + keypar.chave);
            }
        }
        finalResult.Resolve(true);
        base.DialogHide();
    }

    @Override
    public void Catch(String erro)
    {
        // The dialog stays visible with the error text instead of being hidden.
        base.DialogShow(erro);
        finalResult.Resolve(false);
    }
}
