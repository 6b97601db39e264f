/*
 * Returns a random UUID that identifies this device. It is generated on the first call, when no
 * non-empty key is stored, and kept in the default shared preferences so later calls return the
 * same value; each call also copies it into WebTerminal.identificacao.
 */
package br.com.calvovio.pdv7;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Chave deste aparelho junto ao servidor: criada na primeira vez e guardada nas preferências.
 */
public class Identificacao {

    private final Context context;

    public Identificacao(Context context) {
        this.context = context;
    }

    public String identificar() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String chave = sp.getString("identificacao", "");
        if (chave.length() == 0) {
            chave = UUID.randomUUID().toString();
            sp.edit().putString("identificacao", chave).apply();
        }
        WebTerminal.identificacao = chave;
        return chave;
    }
}
