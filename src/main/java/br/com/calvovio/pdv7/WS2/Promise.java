package br.com.calvovio.pdv7.WS2;

import android.util.Log;

import java.io.IOException;

import lib.Util;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Resposta de uma chamada REST: o corpo de uma resposta 2xx vai a Then; falha ou outro código vai a
 * Catch com a mensagem do servidor (ou a do erro).
 */
public class Promise<T> implements Callback<T> {

    private final PromiseThen<T> then;
    private final PromiseCatch erro;
    private final boolean log;

    public Promise(PromiseThen<T> then, PromiseCatch erro) {
        this(then, erro, false);
    }

    /**
     * @param log registra no Log cada resposta recebida
     */
    public Promise(PromiseThen<T> then, PromiseCatch erro, boolean log) {
        this.then = then;
        this.erro = erro;
        this.log = log;
    }

    public void Resolve(T value) {
        then.Then(value);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (log) Log.d(Util.APP, call.request().url() + ": HTTP " + response.code());
        if (response.isSuccessful()) {
            Resolve(response.body());
            return;
        }
        String mensagem = null;
        try {
            if (response.errorBody() != null) mensagem = response.errorBody().string();
        } catch (IOException e) {
            Log.e(Util.APP, "Promise", e);
        }
        erro.Catch(mensagem == null || mensagem.length() == 0 ? "Erro HTTP " + response.code() : mensagem);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        erro.Catch(t.getMessage() == null ? t.toString() : t.getMessage());
    }
}
