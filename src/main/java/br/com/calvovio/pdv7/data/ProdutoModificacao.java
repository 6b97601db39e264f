package br.com.calvovio.pdv7.data;

import android.content.Context;

import lib.DataObject;
import lib.annotations.Ignorar;
import lib.annotations.PK;

/**
 * Item de um painel de modificação. SelecionadoItem é a escolha na tela, não é gravado.
 */
public class ProdutoModificacao extends DataObject {
    @PK
    public int idProdutoModificacao;
    public int idPainelModificacao;
    public String nome;
    public double valor;
    public int SelecionadoPadrao;
    @Ignorar
    public boolean SelecionadoItem;

    public ProdutoModificacao(Context context) {
    }
}
