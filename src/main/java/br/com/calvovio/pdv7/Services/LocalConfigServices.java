/*
 * Sets process-wide defaults from local storage before any server contact: storage paths, network
 * timeouts, device identification, cleared ids and passwords, client data flags, and the saved
 * server address. ConfiguracaoServices later overwrites several of these with server values, so
 * calling Load after it would reset them.
 */
package br.com.calvovio.pdv7.Services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.calvovio.pdv7.Identificacao;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import java.util.ArrayList;

import lib.Util;
import lib.WebCache;
import lib.WebServiceKSoap2;
import lib.WebUtil;

public class LocalConfigServices {

    // Carrega as variaves globais localmente
    public static void Load(Context context) {
        // configura nome da pasta
        WebCache.Path = "/pdv7";
        Util.Path = "/pdv7";
        // LoadServices later switches this to 45000 during a sync and to 5000 afterwards.
        WebUtil.TimeOut = 20000;
        WebServiceKSoap2.SLEEPDATA = 50;

        Identificacao identificacao = new Identificacao(context);
        identificacao.identificar();

        // Stays zero here; ConfiguracaoServices sends idPDV with its request.
        WebDispositivo.idPDV = 0;
        WebDispositivo.idUsuario = 0;
        WebDispositivo.senhaUsuario = "";
        // Filled later from the server key ChaveUsuario.
        WebDispositivo.senhaConfigurada = "";

        WebTerminal.VersaoAPP = Util.GetVersion(context);
        // Falls back to a built-in value when the preference is absent; the server key SenhaSaida
        // can replace it later.
        WebTerminal.senhaSaida = PreferenceManager.getDefaultSharedPreferences(context).getString("senha", "9999");
        WebTerminal.senhaConfig = PreferenceManager.getDefaultSharedPreferences(context).getString("config", "2606");
        WebTerminal.ClienteCPFObrigatorio = false;
        WebTerminal.ClienteRGObrigatorio = false;
        WebTerminal.ClienteDataNascimentoObrigatorio = false;
        WebTerminal.usarComanda = "NAO";
        // A new list, so area ids from an earlier load do not carry over.
        WebTerminal.areasPadrao = new ArrayList<>();

        // Carrega o servidor configurado
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        WebTerminal.server = preferences.getString("server", "");
    }
}
