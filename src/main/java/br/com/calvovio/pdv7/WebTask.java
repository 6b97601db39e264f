/*
 * Runs a background loop that every ten seconds asks the SOAP product service for the availability
 * changes made since the latest date stored locally. It writes each returned product through
 * Produtos.updateDisponibilidade.
 */
package br.com.calvovio.pdv7;

import android.content.Context;
import android.util.Log;

import br.com.calvovio.pdv7.Services.LoadServices;
import br.com.calvovio.pdv7.data.Produtos;

import java.util.Hashtable;

import lib.Util;
import lib.WebServiceKSoap2;

import org.w3c.dom.NodeList;

/**
 * Depois da sincronização, de tempos em tempos traz do servidor a disponibilidade dos produtos
 * alterada desde a última gravada. Para quando LoadServices.task passa a ser outra.
 */
public class WebTask {

    private static final int INTERVALO = 10000;

    public WebTask(final Context context) {
        // Registering itself in LoadServices.task keeps the loop alive; a newer WebTask replaces
        // it, and this thread then exits after its current sleep.
        LoadServices.task = this;
        Thread thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    Util.Sleep(INTERVALO);
                    // The check comes after the sleep, so a replaced task still waits up to ten
                    // seconds before stopping, but it never runs another update.
                    if (LoadServices.task != WebTask.this) break;
                    atualizarDisponibilidade(context);
                }
            }
        };
        // As a daemon thread it does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static void atualizarDisponibilidade(Context context) {
        WebServiceKSoap2 ws = new WebServiceKSoap2("http://" + WebTerminal.server + "/produto.asmx");
        Hashtable<String, Object> par = new Hashtable<>();
        par.put("dtUltimaVerificacao", Util.GetDateString(Produtos.ultimaDisponibilidade(context), Util.dateformatSOAP));
        // A failed call is only logged, and the next cycle simply tries again.
        if (!ws.Invoque("ListarDisponibilidade", par)) {
            Log.d(Util.APP, "WebTask: " + ws.getError());
            return;
        }
        try {
            NodeList lista = ws.getResponseXML().getElementsByTagName("produto");
            for (int i = 0; i < lista.getLength(); i++) {
                Produtos.updateDisponibilidade(context, lista.item(i).getChildNodes());
            }
        } catch (Exception e) {
            Log.e(Util.APP, "WebTask", e);
        }
    }
}
