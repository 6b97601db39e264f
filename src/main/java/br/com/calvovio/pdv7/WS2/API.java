/*
 * Holds the single Retrofit client for the server's REST API in the static Service. Configure
 * rebuilds it for a given base URL and sets it to null when the URL is rejected, so callers must
 * run Configure first and check Service for null before using it.
 */
package br.com.calvovio.pdv7.WS2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.calvovio.pdv7.WS2.Model.Acesso;
import br.com.calvovio.pdv7.WS2.Model.ConfigKeyPar;
import br.com.calvovio.pdv7.WS2.Model.SaldoComanda;

import java.util.List;

import lib.Util;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API REST do servidor. As respostas chegam na thread principal.
 */
public abstract class API {

    public static Servicos Service;

    public interface Servicos {
        /**
         * Retrofit repeats the chaves parameter in the query string once for each array element.
         */
        @GET("api/configuracoes")
        Call<List<ConfigKeyPar>> LerConfiguracoes(@Query("chaves") String[] chaves, @Query("idTipoPdv") int idTipoPdv,
                                                  @Query("idPDV") int idPDV, @Query("incluirInexistentes") boolean incluirInexistentes);

        @FormUrlEncoded
        @POST("api/saida/autenticar")
        Call<Acesso> AutenticarSaida(@Field("senha") String senha, @Field("versaoAPP") String versaoAPP,
                                     @Field("chaveHardware") String chaveHardware);

        @GET("api/comanda/{numero}/saldo")
        Call<SaldoComanda> SaldoComanda(@Path("numero") long numero);

        @POST("api/comanda/{numero}/fechar")
        Call<SaldoComanda> FecharComanda(@Path("numero") long numero);
    }

    public static void Configure(String url) {
        try {
            final Handler principal = new Handler(Looper.getMainLooper());
            // The trailing slash is added because Retrofit requires a base URL that ends in a
            // slash. Callbacks go through the main-looper Handler, so Promise handlers can update
            // views.
            Service = new Retrofit.Builder().baseUrl(url + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(principal::post)
                    .build().create(Servicos.class);
        } catch (IllegalArgumentException e) {
            Log.e(Util.APP, "API.Configure(" + url + ")", e);
            // Clearing Service makes a bad address visible to callers instead of leaving the
            // previous server's client in place.
            Service = null;
        }
    }
}
