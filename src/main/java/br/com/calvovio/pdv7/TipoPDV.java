package br.com.calvovio.pdv7;

/**
 * Tipo do terminal, como o servidor o registra.
 */
public enum TipoPDV {
    NENHUM(0), CARDAPIO(1), SAIDA(2);

    private final int idTipoPdv;

    TipoPDV(int idTipoPdv) {
        this.idTipoPdv = idTipoPdv;
    }

    public int getIdTipoPdv() {
        return idTipoPdv;
    }
}
