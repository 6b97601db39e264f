/*
 * A product's name and description in one language, stored with an automatic key. deletarTraducao
 * removes every translation of a product. buscarPorProduto finds the row for a product and
 * language by matching the Idioma constant's name, then loads it by its key.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;
import android.database.Cursor;

import br.com.calvovio.pdv7.Idioma;

import lib.DataObject;
import lib.annotations.PK;

/**
 * Nome e descrição de um produto num idioma.
 */
public class ProdutosTraducao extends DataObject {
    @PK(auto = true)
    public int idTraducaoProduto;
    public String idioma;
    public int produto;
    public String nome;
    public String descricao;

    public String getNome() {
        return nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public static void deletarTraducao(SQLiteData db, int idProduto) {
        execute(db, "DELETE FROM ProdutosTraducao WHERE produto = ?", new Object[]{idProduto});
    }

    /**
     * A tradução do produto no idioma, ou null (sempre null para xx_XX).
     */
    public static ProdutosTraducao buscarPorProduto(Context context, Produtos produto, Idioma idioma) {
        if (idioma == null || idioma == Idioma.xx_XX) return null;
        SQLiteData data = SQLiteData.getInstance(context);
        Cursor c = data.getReadableDatabase().rawQuery("SELECT idTraducaoProduto FROM ProdutosTraducao WHERE produto = ? AND idioma = ?",
                new String[]{String.valueOf(produto.idProduto), idioma.name()});
        ProdutosTraducao traducao = null;
        // If several rows match the same product and language, only the first one returned is
        // used; a failed load also gives null.
        if (c.moveToFirst()) {
            traducao = new ProdutosTraducao();
            traducao.connect(data);
            if (!traducao.load(c.getInt(0))) traducao = null;
        }
        c.close();
        return traducao;
    }
}
