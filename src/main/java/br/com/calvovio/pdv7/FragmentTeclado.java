/*
 * Numeric on-screen keypad that collects the pressed keys in valor, up to tamanho characters, and
 * echoes them in tvDisplay. onCreateView wires every child of the key grid to onClick, which sends
 * the clear key to clear and every other key's label to Add. Configure, clear and Add each end in
 * mostrar, which redraws the display, masked when senha is set.
 */
package br.com.calvovio.pdv7;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lib.Util;

/**
 * Teclado numérico na tela, com o visor do que foi digitado.
 */
public class FragmentTeclado extends Fragment implements View.OnClickListener {

    private TextView tvDisplay;
    private String valor = "";
    private boolean senha = false;
    private boolean vibrar = false;
    private int tamanho = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teclado, container, false);
        tvDisplay = view.findViewById(R.id.tvDisplay);
        ViewGroup teclas = view.findViewById(R.id.glTeclas);
        // Every direct child of glTeclas is treated as a key, and all except btLimpar must be
        // Buttons, because onClick casts them to read their label.
        for (int i = 0; i < teclas.getChildCount(); i++) teclas.getChildAt(i).setOnClickListener(this);
        return view;
    }

    /**
     * @param senha   mostra * no lugar dos dígitos
     * @param vibrar  cada tecla tocada vibra
     * @param tamanho número máximo de dígitos
     */
    public void Configure(boolean senha, boolean vibrar, int tamanho) {
        this.senha = senha;
        this.vibrar = vibrar;
        this.tamanho = tamanho;
        mostrar();
    }

    public String getValor() {
        return valor;
    }

    public void clear() {
        valor = "";
        mostrar();
    }

    public void Add(String tecla) {
        // Keys beyond tamanho are dropped silently: with tamanho 3 and valor "123", pressing 4
        // leaves "123".
        if (valor.length() < tamanho) valor += tecla;
        mostrar();
    }

    @Override
    public void onClick(View v) {
        if (vibrar) Util.Vibrate(getActivity(), 50);
        if (v.getId() == R.id.btLimpar) clear();
        else Add(((Button) v).getText().toString());
    }

    private void mostrar() {
        // Until onCreateView has found tvDisplay this does nothing; with senha set, "123" is shown
        // as "***".
        if (tvDisplay != null) tvDisplay.setText(senha ? valor.replaceAll(".", "*") : valor);
    }
}
