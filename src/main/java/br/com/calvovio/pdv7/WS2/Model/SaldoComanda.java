package br.com.calvovio.pdv7.WS2.Model;

/**
 * Situação de uma comanda: status 10 liberada, 20 em uso, 30 cancelada, 40 perdida, 50 conta solicitada.
 */
public class SaldoComanda {
    public double ValorTotal;
    public double ValorPago;
    public Long Numero;
    public String ClienteNome;
    public int status;
}
