/*
 * Exercises the DataObject mapping through its Areas, Produtos, Categorias and ProdutosTraducao
 * subclasses on the app's SQLiteData database. create builds table DDL from the class's fields.
 * connect binds an object to the database before insert, load, update, delete and count, and idKey
 * holds the key of the row the object last inserted. setUp runs Apoio.limpar before taking the
 * database instance.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.data.Areas;
import br.com.calvovio.pdv7.data.Categorias;
import br.com.calvovio.pdv7.data.Produtos;
import br.com.calvovio.pdv7.data.ProdutosTraducao;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataObjectTest {

    private SQLiteData data;

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
        data = SQLiteData.getInstance(Apoio.contexto());
    }

    @Test
    public void colunasDaTabela() {
        // Columns follow the field declarations: the id becomes INTEGER PRIMARY KEY, and String
        // maps to TEXT.
        assertEquals("CREATE TABLE Areas (idArea INTEGER PRIMARY KEY, Nome TEXT, Tipo INTEGER)", new Areas().create());
        String produtos = new Produtos().create();
        // double maps to REAL, boolean to INTEGER and Date to TEXT.
        assertTrue(produtos.contains("valor REAL, ValorUnitario2 REAL"));
        assertTrue(produtos.contains("disponivel INTEGER"));
        assertTrue(produtos.contains("ultimaAlteracao TEXT"));
        // Listener, helper and bookkeeping fields such as idKey must not become columns.
        for (String fora : new String[]{"listaPainelModificacaoObj", "cRoot", "semImagem", "idKey", "listener", "interrompido"})
            assertFalse(fora, produtos.contains(fora));
    }

    @Test
    public void gravaLeAtualizaEApaga() {
        Produtos p = new Produtos();
        p.connect(data);
        p.idProduto = 7;
        p.produto = "Pão";
        p.valor = 2.5;
        p.disponivel = true;
        // A timestamp with a nonzero millisecond part checks that the stored text keeps
        // milliseconds when it is read back.
        p.ultimaAlteracao = new Date(1767000000123L);
        // insert returns the key of the new row, here the preset idProduto, and copies it to
        // idKey.
        assertEquals(7, p.insert());
        assertEquals(7, p.idKey);

        Produtos lido = new Produtos();
        lido.connect(data);
        assertTrue(lido.load(7));
        assertEquals("Pão", lido.produto);
        assertEquals(2.5, lido.valor, 0);
        assertTrue(lido.disponivel);
        assertEquals(new Date(1767000000123L), lido.ultimaAlteracao);
        // A field that was never set reads back as null, and loading a missing key returns false.
        assertEquals(null, lido.descricao);
        assertFalse(lido.load(8));

        lido.disponivel = false;
        lido.produto = "Pão de queijo";
        // update writes by primary key, so the separate object p sees the change when it reloads.
        assertTrue(lido.update());
        assertTrue(p.load(7));
        assertEquals("Pão de queijo", p.produto);
        assertFalse(p.disponivel);
        assertEquals(1, p.count("produto LIKE ?", new String[]{"Pão%"}));
        // Inserting a key that already exists returns -1 instead of throwing.
        assertEquals(-1, p.insert());
        assertTrue(p.delete());
        assertEquals(0, p.count(null, null));
        // delete returns false once the row is gone.
        assertFalse(p.delete());
    }

    @Test
    public void chavesZeroEAutomatica() {
        // Id 0 is kept as the explicit key, so insert returns 0, and a second insert of the same
        // key gives -1.
        Categorias todas = new Categorias(0, "(Todos Produtos)");
        todas.connect(data);
        assertEquals(0, todas.insert());
        assertEquals(-1, todas.insert());
        assertEquals(1, todas.count("idCategoria = 0", null));

        // The translation rows leave their id unset, so the database assigns one; insert returns
        // it and also writes it into idTraducaoProduto.
        for (String idioma : new String[]{"en_US", "es_ES"}) {
            ProdutosTraducao t = new ProdutosTraducao();
            t.connect(data);
            t.idioma = idioma;
            t.produto = 1;
            assertTrue(t.insert() > 0);
            assertEquals(t.idKey, t.idTraducaoProduto);
        }
        // execute returns "OK" on success and a message starting with "ERRO: " on failure, such as
        // a missing table, instead of throwing.
        assertEquals("OK", DataObject.execute(data, "DELETE FROM Areas WHERE idArea = ?", new Object[]{1}));
        assertTrue(DataObject.execute(data, "DELETE FROM Inexistente", null).startsWith("ERRO: "));
        ProdutosTraducao traducoes = new ProdutosTraducao();
        traducoes.connect(data);
        assertEquals(2, traducoes.count("produto = 1", null));
        // deletarTraducao removes every translation for product 1, here both languages.
        ProdutosTraducao.deletarTraducao(data, 1);
        assertEquals(0, traducoes.count(null, null));
    }
}
