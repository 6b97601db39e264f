package br.com.calvovio.pdv7.Services;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Base dos serviços de tela: mostra a mensagem de andamento no TextView dado até DialogHide.
 */
public class BaseServices {

    protected final Activity activity;
    protected String mensagem = "";
    private final TextView tvMensagem;

    public BaseServices(Activity activity, TextView tvMensagem) {
        this.activity = activity;
        this.tvMensagem = tvMensagem;
    }

    public void DialogShow(String mensagem) {
        this.mensagem = mensagem;
        tvMensagem.setText(mensagem);
        tvMensagem.setVisibility(View.VISIBLE);
    }

    public void DialogHide() {
        tvMensagem.setText("");
    }
}
