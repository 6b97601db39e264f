package br.com.calvovio.pdv7;

/**
 * Pedido em andamento no terminal.
 */
public abstract class WebPedido {
    public static long idComanda = 0;
    public static int idMesa = 0;
    public static int idTipoPedido = 0;
}
