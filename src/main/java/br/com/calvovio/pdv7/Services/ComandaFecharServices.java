/*
 * Sends the balance query or the close request for one comanda number and hands the server's
 * SaldoComanda, or the error, to the given Promise. Each call wraps the enqueue in a try, so an
 * exception thrown before the request is queued, such as one from a null API.Service, still
 * reaches the Promise's failure path, with a null Call.
 */
package br.com.calvovio.pdv7.Services;

import android.app.Activity;

import br.com.calvovio.pdv7.WS2.API;
import br.com.calvovio.pdv7.WS2.Model.SaldoComanda;
import br.com.calvovio.pdv7.WS2.Promise;

/**
 * Saldo e encerramento de uma comanda (número ou TAG) no servidor; as respostas vão à promise.
 */
public class ComandaFecharServices {

    private final long idComanda;
    private final Promise<SaldoComanda> promise;

    public ComandaFecharServices(Activity activity, long idComanda, Promise<SaldoComanda> promise) {
        this.idComanda = idComanda;
        this.promise = promise;
    }

    public void ConsultaComanda() {
        try {
            API.Service.SaldoComanda(idComanda).enqueue(promise);
        } catch (Exception e) {
            promise.onFailure(null, e);
        }
    }

    public void FecharComanda() {
        try {
            API.Service.FecharComanda(idComanda).enqueue(promise);
        } catch (Exception e) {
            promise.onFailure(null, e);
        }
    }
}
