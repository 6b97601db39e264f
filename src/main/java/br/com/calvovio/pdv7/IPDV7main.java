package br.com.calvovio.pdv7;

import br.com.calvovio.pdv7.data.Produtos;

/**
 * Tela que mostra a grade de produtos; recebe o produto tocado (longo = true).
 */
public interface IPDV7main {
    void SelectProduto(Produtos produto, boolean longo);
}
