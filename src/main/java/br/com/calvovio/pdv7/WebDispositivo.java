/*
 * Keeps this device's PDV registration and the logged-in operator in static fields shared across
 * the app. PDV registers the device's identification key with the server's SOAP service and, on
 * success, fills idPDV, pdvNome and dataLayout from the response.
 */
package br.com.calvovio.pdv7;

import android.content.Context;

import org.ksoap2.serialization.SoapObject;

import java.util.Hashtable;

import lib.WebServiceKSoap2;

/**
 * Este aparelho como PDV do servidor e o operador logado nele.
 */
public abstract class WebDispositivo {

    public static TipoPDV tipoPdv = TipoPDV.NENHUM;
    public static int idPDV = 0;
    /**
     * AutenticacaoServices sets this, together with senhaUsuario, after a successful server login.
     */
    public static Integer idUsuario = 0;
    public static String senhaUsuario = "";
    public static String senhaConfigurada = "";
    public static String pdvNome = "";
    public static String dataLayout = "";

    /**
     * Registra o aparelho (chave de Identificacao) no servidor como tipoPdv. Retorna "OK" ou o erro.
     */
    public static String PDV(Context c, String server, TipoPDV tipoPdv) {
        WebServiceKSoap2 ws = new WebServiceKSoap2("http://" + server + "/Dispositivo.asmx");
        Hashtable<String, Object> parametros = new Hashtable<>();
        parametros.put("chaveHardware", new Identificacao(c).identificar());
        parametros.put("idTipoPdv", tipoPdv.getIdTipoPdv());
        if (!ws.Invoque("RegistrarPDV", parametros)) return "Erro ao registrar o PDV: " + ws.getError();
        SoapObject pdv = ws.getResponseObject();
        // A call that succeeds but has no response object returns the server's error text instead
        // of "OK".
        if (pdv == null) return ws.getResponseErroString();
        try {
            // The fields are assigned in order, so if a later property is missing, the earlier
            // ones stay updated while the error message is returned.
            idPDV = Integer.parseInt(pdv.getProperty("idPDV").toString());
            pdvNome = pdv.getProperty("nome").toString();
            dataLayout = pdv.getProperty("dataLayout").toString();
        } catch (Exception e) {
            return "Erro ao registrar o PDV: " + e.getMessage();
        }
        return "OK";
    }
}
