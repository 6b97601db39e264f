/*
 * Holds the terminal's settings in static fields and moves them between the device's default
 * SharedPreferences and the server's SOAP services. initCardapio loads the app version, the server
 * host and the last saved settings from preferences into these fields, then opens the SQLite
 * database. A private routine fetches fresh settings from the configuration service, applies them
 * to the same fields and writes them back under preference keys that initCardapio reads. load
 * registers the terminal through WebDispositivo.PDV, and save stores the ids that initCardapio
 * restores. loadAreas and loadAreasConta build print-area choice lists from the cached
 * ListarAreaImpressao response, using URLs made from the server field.
 */
package br.com.calvovio.pdv7;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.calvovio.pdv7.Services.LoadServices;
import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.data.Areas;
import br.com.calvovio.pdv7.data.Produtos;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lib.Util;
import lib.WebCache;
import lib.WebServiceKSoap2;
import lib.WebUtil;
import lib.xmlUtil;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Procedimentos gerais controlados pelo PDV Web
 */
public abstract class WebTerminal {

    /**
     * Preference key under which the server host is stored; initCardapio reads it into server.
     */
    public final static String prefServer = "server";

    public static String server;

    public static String identificacao;
    /**
     * Stays "?" until initCardapio reads the installed version; the configuration request sends
     * this value as versaoAPP.
     */
    public static String VersaoAPP = "?";
    public static String VersaoWS = "?";

    public static String usarComanda;
    /**
     * Set only in the non-CARDAPIO branch of the configuration reply; "NAO" is also the value
     * stored when the reply lacks AbrirComanda.
     */
    public static String abrirComanda = "NAO";

    public static boolean usarAreas = false;

    // Configurações das Areas de Impressão
    public static ArrayList<Integer> areasPadrao = null;
    public static boolean mostrarResumo = true;
    public static boolean mostrarLista = true;
    public static boolean autenticarSempre = false;
    public static boolean solicitarRef = false;
    public static boolean solicitarpessoas = false;
    public static boolean multicategoria = true;
    public static boolean askprice = false;
    /**
     * -1 is the default that initCardapio uses when no "impressaoconta" preference exists.
     */
    public static int impressaoConta = -1;
    public static TipoCliente tipoCliente = TipoCliente.NENHUM;
    public static Idioma idiomaAtual = Idioma.xx_XX;

    /**
     * AreasValues and AreasName are parallel: index i holds an area id as text and its display
     * name. Both start empty, so readers get zero-length arrays before loadAreas succeeds.
     */
    private static CharSequence[] AreasValues = new CharSequence[0];
    private static CharSequence[] AreasName = new CharSequence[0];
    /**
     * Parallel id/name arrays for account printing, filled by loadAreasConta; they also start
     * empty.
     */
    private static CharSequence[] areasContaValues = new CharSequence[0];
    private static CharSequence[] areasContaName = new CharSequence[0];

    public static boolean ProdutoViagem = false;

    public static boolean verifImagens = false;

    public static boolean referenciaMesa = false;


    // Conta
    public static String senhaMesa, senhaSaida, senhaConfig;
    public static boolean MostrarFecharConta = false;

    // Comanda
    public static boolean ComandaComCheckin;
    public static boolean ClienteCPFObrigatorio;
    public static boolean ClienteDataNascimentoObrigatorio;
    public static boolean ClienteRGObrigatorio;



    /**
     * Preferencias do projeto.
     */
    private static WeakReference<SharedPreferences> sharedPreferences;


    /**
     * Returns null on success, or an error message. Each value read from the reply is assigned to
     * its static field and staged in a preferences editor. If any required property is missing,
     * getProperty throws, the outer catch returns "Erro ao ler configurações", and apply is never
     * reached. In that case nothing is persisted, but fields assigned before the failure keep
     * their new values in memory.
     */
    private static String obterConfiguracoesServidorCardapio(Context c, TipoPDV tipoPdv) {
        final String serviceURL = "http://" + WebTerminal.server + "/Configuracao.asmx";
        final String serviceMethodName = "ReceberConfiguracoes";
        WebServiceKSoap2 ws = new WebServiceKSoap2(serviceURL);
        Hashtable<String, Object> parametros = new Hashtable<>();
        // The hardware key identifies this device to the server.
        Identificacao i = new Identificacao(c);
        parametros.put("chaveHardware", i.identificar());

        parametros.put("idTipoPdv", tipoPdv.getIdTipoPdv());
        parametros.put("versaoAPP", VersaoAPP);

        // Invoque reports transport or SOAP failure as false, and getError gives the reason.
        if (!ws.Invoque(serviceMethodName, parametros)) {
            return "Erro ao receber as configurações do Servidor: " + ws.getError();
        } else {
            SoapObject sl = ws.getResponseObject();
            if (sl == null) {
                return ws.getResponseErroString();
            }
            // Version is read first. A reply without it is rejected before any setting is touched.
            try {
                VersaoWS = sl.getProperty("Versao").toString();
            } catch (Exception e) {
                return "WS não informou a versão";
            }
            try {
                SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(c).edit();

                mostrarResumo = Boolean.parseBoolean(sl.getProperty("MostrarResumo").toString());
                sp.putBoolean("mostrarresumo", mostrarResumo);

                mostrarLista = Boolean.parseBoolean(sl.getProperty("MostrarLista").toString());
                sp.putBoolean("mostrarlista", mostrarLista);

                autenticarSempre = Boolean.parseBoolean(sl.getProperty("AutenticarSempre").toString());
                sp.putBoolean("autenticarsempre", autenticarSempre);

                solicitarRef = Boolean.parseBoolean(sl.getProperty("SolicitarRef").toString());
                sp.putBoolean("solicitarref", solicitarRef);

                solicitarpessoas = Boolean.parseBoolean(sl.getProperty("SolicitarPessoas").toString());
                sp.putBoolean("solicitarpessoas", solicitarpessoas);

                askprice = Boolean.parseBoolean(sl.getProperty("AskPrice").toString());
                sp.putBoolean("askprice", askprice);

                usarAreas = Boolean.parseBoolean(sl.getProperty("Usarareas").toString());
                sp.putBoolean("usarareas", usarAreas);


                senhaSaida = sl.getProperty("Senha").toString();
                sp.putString("senha", senhaSaida);

                senhaConfig = sl.getProperty("Config").toString();
                sp.putString("config", senhaConfig);

                sp.putBoolean("impressaoconta", Boolean.parseBoolean(sl.getProperty("ImpressaoConta").toString()));

                sp.putString("tipocliente", sl.getProperty("TipoCliente").toString());


                // Menu terminals also receive image, table-password, user and UsarComanda
                // settings; any other type receives only AbrirComanda.
                if (tipoPdv == TipoPDV.CARDAPIO) {

                    verifImagens = Boolean.parseBoolean(sl.getProperty("VerifImagens").toString());
                    sp.putBoolean("verifimagens", verifImagens);

                    senhaMesa = sl.getProperty("SenhaMesa").toString();
                    sp.putString("senhamesa", senhaMesa);

                    sp.putString("usuario",WebDispositivo.senhaUsuario);

                    // UsarComanda is optional. Without it, "MESA" is stored in preferences but the
                    // usarComanda field keeps its current value.
                    try {
                        usarComanda = sl.getProperty("UsarComanda").toString();
                        sp.putString("usarcomanda", usarComanda);
                    } catch (Exception ex) {
                        sp.putString("usarcomanda", "MESA");
                    }

                } else {

                    // AbrirComanda is optional. Without it, "NAO" is stored and the abrirComanda
                    // field is left unchanged.
                    try {
                        abrirComanda = sl.getProperty("AbrirComanda").toString();
                        sp.putString("abrirComanda", abrirComanda);
                    } catch (Exception ex) {
                        sp.putString("abrirComanda", "NAO");
                    }
                }

                // apply writes all staged keys together, and asynchronously. It is reached only
                // when every required property parsed.
                sp.apply();

            } catch (Exception ex) {
                String resp = ws.getResponseString();
                Log.e(Util.APP, "ReceberConfiguracoes\r\n" + resp, ex);
                return "Erro ao ler configurações: " + ex.getMessage();
            }
        }
        return null;
    }


    /**
     * Returns true only when the database opens and SQLiteData reports OK. LoadError is set
     * beforehand and cleared only on success, so a failure leaves "Erro ao abrir SQLite" for
     * LoadServices to show.
     */
    public static Boolean initMySQL(Activity activity) {
        try {
            LoadServices.LoadError = "Erro ao abrir SQLite";
            Log.i(Util.APP,"init() SQLite Start");
            SQLiteData sqlite = SQLiteData.getInstance(activity);
            // Opening and immediately closing a writable handle makes any open failure happen
            // here, inside the try.
            sqlite.getWritableDatabase().close();
            if (!sqlite.OK)
                return false;

            Log.i(Util.APP,"init() SQLite OK");
        } catch (Exception e) {
            Log.e(Util.APP,"init() SQLite exception",e);
            return false;
        }
        LoadServices.LoadError = null;
        return true;
    }

    /**
     * Returns null on every path. Full initialization runs only while WebDispositivo.tipoPdv is
     * NENHUM. A later call, once the type has been set, returns at once and leaves all fields as
     * they are.
     */
    public static String initCardapio(Activity activity, TipoPDV tipoPdv) {

        // The version must be known before the configuration request, which sends it.
        VersaoAPP = Util.GetVersion(activity);

        // Recuperar ultima configuracoes salva
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sharedPreferences = new WeakReference<>(sp);

        // SLEEPDATA and TimeOut are global library settings, so they affect every later web call.
        // load lowers TimeOut again to 10000.
        WebServiceKSoap2.SLEEPDATA = 50; // diminuindo tempo para download
        WebUtil.TimeOut = 20000;

        server = sp.getString(prefServer, "");

        // In the first branch the type is set to CARDAPIO; in the else-if branch the method
        // returns early. When the current type is NENHUM and the requested type is not CARDAPIO,
        // neither branch runs and execution continues to the next line.
        if ((tipoPdv == TipoPDV.CARDAPIO) && (WebDispositivo.tipoPdv == TipoPDV.NENHUM)) {
            WebDispositivo.tipoPdv = TipoPDV.CARDAPIO;
        } else if (WebDispositivo.tipoPdv != TipoPDV.NENHUM)
            return null;

        WebDispositivo.tipoPdv = tipoPdv;

        API.Configure("http://" + server);

        // Configuracoes

        verifImagens = sp.getBoolean("verifimagens", false);

        // Each default applies only when the key has never been saved, for example before the
        // first successful configuration download.
        senhaSaida = sp.getString("senha", "9999");
        senhaConfig = sp.getString("config", "2606");

        solicitarRef = sp.getBoolean("solicitarref", false);
        solicitarpessoas = sp.getBoolean("solicitarpessoas", false);
        mostrarResumo = sp.getBoolean("mostrarresumo", true);
        mostrarLista = sp.getBoolean("mostrarlista", true);

        // These two settings are stored as strings, so they are parsed here. With nothing saved,
        // the defaults give TipoCliente.fromInt(0) and impressaoConta -1.
        tipoCliente = TipoCliente.fromInt(Integer.valueOf(sp.getString("tipocliente", "0")));
        impressaoConta = Integer.valueOf(sp.getString("impressaoconta", "-1"));

        autenticarSempre = sp.getBoolean("autenticarsempre", false);
        usarAreas = sp.getBoolean("usarareas", false);


        LoadServices.LoadError = null;

        askprice = sp.getBoolean("askprice", false);


        WebDispositivo.idPDV = 0;
        WebDispositivo.pdvNome = "";
        WebDispositivo.idUsuario = 0;
        WebPedido.idMesa = 0;
        WebPedido.idComanda =0;

        Util.APP = "PDV7-Cardapio";


        senhaMesa = sp.getString("senhamesa","555");
        WebDispositivo.senhaConfigurada = sp.getString("usuario", "9933");
        // These ids are the ones written by save. idCardapio is stored as a string, so it is
        // parsed here.
        WebPedido.idTipoPedido = sp.getInt("idTipoPedidoCardapio", 0);
        WebDispositivo.idPDV = Integer.valueOf(sp.getString("idCardapio", "0"));
        WebDispositivo.idUsuario = sp.getInt("idAcessoCardapio", 0);
        WebDispositivo.dataLayout = sp.getString("dataLayoutCardapio", "");


        // The table number is a string preference. With none saved, it is 1.
        WebPedido.idMesa = Integer.parseInt(sp.getString("mesa", "1"));

        WebPedido.idComanda =0;
        usarComanda = sp.getString("usarcomanda","MESA");



        Log.i(Util.APP, "init() Start! " + server );

        Log.i(Util.APP, "init() SQLite Start");

        // Cache and utility files share the same "/pdv7" base path.
        WebCache.Path = "/pdv7";
        Util.Path = "/pdv7";

        SQLiteData sqlite = SQLiteData.getInstance(activity);
        sqlite.getWritableDatabase().close();
        try {
            if (sqlite.OK)
                Log.i(Util.APP, "init() SQLite OK");
            else
                Log.d(Util.APP, "init() Erro!");
        } catch (Exception e) {
            Log.e(Util.APP, "init() SQLite exception", e);
        }

        Log.i(Util.APP, "init() OK");
        return null;
    }


    /**
     * Persists the ids that initCardapio restores on the next start. idPDV is written as a string
     * because initCardapio reads "idCardapio" with getString and parses it.
     */
    public static void save(Context c) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putInt("idTipoPedidoCardapio", WebPedido.idTipoPedido);
        ed.putString("idCardapio", String.valueOf(WebDispositivo.idPDV));
        ed.putInt("idAcessoCardapio", WebDispositivo.idUsuario);
        ed.putString("dataLayoutCardapio",WebDispositivo.dataLayout);
        ed.apply();
    }


    /**
     * Same as the two-argument load, with no product listener, so Produtos.listener is cleared.
     */
    public static String load(Context c) {
        return load(c, null);
    }

    /**
     * Returns "OK" after starting LoadServices when WebDispositivo.PDV answers "OK". Otherwise it
     * returns PDV's answer, or the exception message. When an exception has no message, the
     * exception's class name is used instead and also copied into LoadStatus.
     */
    public static String load(Context c, Produtos.ProdutosInteraction interaction) {
        String errLoad = null;
        LoadServices.LoadError = errLoad;
        Produtos.listener = interaction;
        Log.i(Util.APP, "load() Start");
        try {
            /* =======================
             * PDV
             * ======================= */
            WebUtil.TimeOut = 10000;
            // Uses the server and the terminal type chosen by initCardapio.
            errLoad = WebDispositivo.PDV(c, server, WebDispositivo.tipoPdv);
            if (errLoad.equals("OK")) {
                LoadServices.Start(c);
                return "OK";
            }
        }
        catch (Exception e) {
            Log.e(Util.APP,"load() ERRO", e);
            errLoad = e.getMessage();
            if (errLoad == null) errLoad = e.getClass().getName();
            LoadServices.LoadStatus = "ERRO:\n" + errLoad;
        }
        Log.i(Util.APP, "load() OK");
        return errLoad;
    }



    /**
     * Does nothing for a null or empty server. On a failed load or a parse error, the previous
     * arrays are kept, so callers may still see the initial empty arrays.
     */
    public static void loadAreas(String server) {
        if ((server == null) || (server.length() == 0)) return;

        String serviceMethodName = "ListarAreaImpressao";
        String url = "http://" + server + "/AreaImpressao.asmx";

        try {
            Log.i(Util.APP, "loadAreas()");

            // The response is cached under "areas.xml". loadAreasConta uses the same cache file
            // and method, so both lists are built from one cached reply.
            if (WebCache.Load(url, serviceMethodName, "areas.xml", false, -1)) {

                String ss = WebCache.getXML();
                final Document document = xmlUtil.XMLFromString(ss, xmlUtil.TrataString);
                NodeList nodeList = document.getElementsByTagName("areaImpressao");

                List<String> lValues = new ArrayList<String>();
                List<String> lName = new ArrayList<String>();

                // Index 0 is always the "none" choice with value "0". For areas 3 and 5 in the
                // reply, the values become ["0","3","5"].
                lValues.add("0");
                lName.add("(nunhuma)");

                for (int l = 0; l < nodeList.getLength(); l++) {
                    Areas area = new Areas(nodeList.item(l).getChildNodes());
                    // Entries with idArea 0 or below are skipped, so they cannot clash with the
                    // "none" value.
                    if (area.idArea > 0) {
                        lValues.add(Integer.toString(area.idArea));
                        lName.add(area.Nome);
                    }
                }

                // Arrays sized from the lists are filled in place by toArray, keeping values and
                // names aligned.
                AreasValues = new CharSequence[lValues.size()];
                AreasName = new CharSequence[lName.size()];

                lValues.toArray(AreasValues);
                lName.toArray(AreasName);
            }
        } catch (Exception e) {
            Log.e(Util.APP,"loadAreas() ERRO", e);
        }
    }

    /**
     * Builds the account-printing choices with no "none" entry. Areas of Tipo 2 are excluded. If
     * any Tipo 1 area exists, the list becomes that single area; with several Tipo 1 areas, the
     * last one in the reply wins. For areas (1, Tipo 0), (4, Tipo 1) and (6, Tipo 2), the values
     * are ["4"]; without area 4 they would be ["1"].
     */
    static void loadAreasConta(String server) {
        if ((server == null) || (server.length() == 0)) return;

        String serviceMethodName = "ListarAreaImpressao";
        String url = "http://" + server + "/AreaImpressao.asmx";

        try {
            Log.i(Util.APP,"loadAreas()");

            if (WebCache.Load(url, serviceMethodName, "areas.xml", false, -1)) {

                String ss = WebCache.getXML();
                final Document document = xmlUtil.XMLFromString(ss, xmlUtil.TrataString);
                NodeList nodeList = document.getElementsByTagName("areaImpressao");

                List<String> lValues = new ArrayList<String>();
                List<String> lName = new ArrayList<String>();
                Areas areaUnica = null;

                for (int l = 0; l < nodeList.getLength(); l++) {
                    Areas area = new Areas(nodeList.item(l).getChildNodes());
                    if (area.idArea > 0) {
                        if (area.Tipo != 2) {
                            lValues.add(Integer.toString(area.idArea));
                            lName.add(area.Nome);
                            if (area.Tipo == 1)
                                areaUnica = area;
                        }
                    }
                }

                // Uma area do tipo 1 passa a ser a unica opcao
                if (areaUnica == null) {
                    // With no Tipo 1 area, every area that is positive and not Tipo 2 is offered,
                    // in reply order.
                    areasContaValues = new CharSequence[lValues.size()];
                    areasContaName = new CharSequence[lName.size()];

                    lValues.toArray(areasContaValues);
                    lName.toArray(areasContaName);
                } else {
                    // A single-element pair replaces the full list, so the account area choice is
                    // fixed to the Tipo 1 area.
                    areasContaValues = new CharSequence[1];
                    areasContaName = new CharSequence[1];

                    areasContaValues[0] = Integer.toString(areaUnica.idArea);
                    areasContaName[0] = areaUnica.Nome;
                }

            }
        } catch (Exception e) {
            // Errors are logged and the previous account arrays are kept.
            Log.e(Util.APP,"loadAreas() ERRO", e);
        }
    }


}
