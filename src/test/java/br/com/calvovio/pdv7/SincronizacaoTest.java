/*
 * Runs WebTerminal.load against the local substitute server and checks the rows left in SQLite.
 * Each test starts from cleared statics, a fresh server written into the "server" preference, and
 * a SAIDA terminal. sincronizar() is also used by ProdutosTest to fill the database.
 */
package br.com.calvovio.pdv7;

import static br.com.calvovio.Apoio.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Environment;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.Services.LoadServices;
import br.com.calvovio.pdv7.data.Produtos;
import br.com.calvovio.pdv7.data.SQLiteData;

import java.io.File;

import lib.DataObject;
import lib.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SincronizacaoTest {

    private Context c;

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
        c = Apoio.contexto();
        WebTerminal.server = Apoio.iniciarServidor();
        WebDispositivo.tipoPdv = TipoPDV.SAIDA;
    }

    @After
    public void tearDown() {
        // Drops the finished LoadServices task so it does not carry into the next test.
        LoadServices.task = null;
        Apoio.pararServidor();
    }

    /** WebTerminal.load e a espera pelo fim de LoadServices. */
    public static void sincronizar(Context c, Produtos.ProdutosInteraction interacao) {
        // load answers "OK" right away; the rest runs in LoadServices, so the test then waits on
        // the main looper.
        assertEquals("OK", WebTerminal.load(c, interacao));
        esperar(() -> "OK".equals(LoadServices.LoadStatus));
        // LoadStatus reaches "OK" even when steps fail, as servidorErrado shows, so the errors are
        // checked on their own.
        assertNull(LoadServices.LoadError);
    }

    private long contar(String sql) {
        return DatabaseUtils.longForQuery(SQLiteData.getInstance(c).getReadableDatabase(), sql, null);
    }

    @Test
    public void primeiraSincronizacao() {
        sincronizar(c, null);
        assertTrue(WebDispositivo.idPDV > 0);
        assertEquals("Saída " + WebDispositivo.idPDV, WebDispositivo.pdvNome);
        assertEquals(4, contar("SELECT count(*) FROM Categorias"));
        assertEquals(1, contar("SELECT count(*) FROM Categorias WHERE idCategoria = 0 AND categoria = '(Todos Produtos)'"));
        assertEquals(5, Produtos.count(c));
        assertEquals(6, contar("SELECT count(*) FROM ProdutoCategoria"));
        assertEquals(2, contar("SELECT count(*) FROM PainelModificacao"));
        assertEquals(4, contar("SELECT count(*) FROM ProdutoModificacao"));
        assertEquals(4, contar("SELECT count(*) FROM Areas"));

        Produtos x = Produtos.getByID(c, 4);
        assertEquals("X-Burguer", x.produto);
        assertEquals(false, x.disponivel);
        assertEquals("1", x.idsPaineisModificacoes);
        assertEquals("1,2", x.idsAreas);
        assertEquals(2, x.idCategoria);
        Produtos cafe = Produtos.getByID(c, 1);
        assertEquals(5.5, cafe.valor, 0.001);
        assertEquals("Espresso", cafe.getProduto(c, Idioma.en_US));
        assertEquals("Café expreso", cafe.getProduto(c, Idioma.es_ES));
        assertEquals("Café expresso", cafe.getProduto(c, Idioma.xx_XX));
        assertEquals(Util.getDate("2026-01-14 10:00:00.000", null), Produtos.ultimaAlteracao(c));
    }

    @Test
    public void segundaSincronizacaoTrazSoAlteracoes() {
        sincronizar(c, null);
        // Local edits show which rows the second sync rewrites: product 1 keeps "local" because
        // the server did not change it, while panel 2 is expected back as "Açúcar" after only
        // panel 1 changed on the server.
        DataObject.execute(SQLiteData.getInstance(c), "UPDATE Produtos SET produto = 'local' WHERE idProduto = 1", null);
        DataObject.execute(SQLiteData.getInstance(c), "UPDATE PainelModificacao SET nome = 'local' WHERE idPainelModificacao = 2", null);
        Apoio.servidor.desativarProduto(3);
        Apoio.servidor.alterarPainel(1);

        sincronizar(c, null);
        assertEquals("local", Produtos.getProduto(c, 1));
        // The product disabled on the server is gone: one row fewer and an empty name.
        assertEquals(4, Produtos.count(c));
        assertEquals("", Produtos.getProduto(c, 3));
        // The second sync does not add a second id 0 category.
        assertEquals(1, contar("SELECT count(*) FROM Categorias WHERE idCategoria = 0"));
        assertEquals(4, contar("SELECT count(*) FROM Categorias"));
        assertEquals(1, contar("SELECT count(*) FROM PainelModificacao WHERE idPainelModificacao = 2 AND nome = 'Açúcar'"));
        assertEquals(4, contar("SELECT count(*) FROM ProdutoModificacao"));
        assertEquals(3, Produtos.getByIDCategoria(c, "1").size());
    }

    @Test
    public void servidorErrado() {
        // Port 1 makes every call fail; Start still runs each sync step and LoadError collects one
        // message per step.
        WebTerminal.server = "127.0.0.1:1";
        assertTrue(WebTerminal.load(c).startsWith("Erro ao registrar o PDV: [WS2] Erro IO"));
        LoadServices.Start(c);
        esperar(() -> "OK".equals(LoadServices.LoadStatus));
        for (String passo : new String[]{"syncCategorias: ", "syncProdutoCategoriaProduto: ", "syncProdutos: ", "syncModificacao: ", "syncAreas: "})
            assertTrue(LoadServices.LoadError, LoadServices.LoadError.contains(passo));
    }

    @Test
    public void disponibilidadePelaWebTask() {
        sincronizar(c, null);
        assertTrue(Produtos.getByID(c, 1).disponivel);
        // There is no new sincronizar: the availability change must reach the database through the
        // background task alone.
        Apoio.servidor.alterarDisponibilidade(1, false);
        esperar(() -> {
            Produtos cafe = Produtos.getByID(c, 1);
            return cafe.idProduto == 1 && !cafe.disponivel;
        });
    }

    @Test
    public void imagensNoCardapio() {
        // A CARDAPIO terminal with verifImagens downloads product images, showing and hiding the
        // interrupt button once each.
        WebDispositivo.tipoPdv = TipoPDV.CARDAPIO;
        WebTerminal.verifImagens = true;
        final int[] botao = new int[2];
        sincronizar(c, new Produtos.ProdutosInteraction() {
            @Override
            public void hideInterruptButton() {
                botao[1]++;
            }

            @Override
            public void showInterruptButton() {
                botao[0]++;
            }
        });
        assertEquals(1, botao[0]);
        assertEquals(1, botao[1]);
        Produtos p = Produtos.getByID(c, 2);
        assertEquals("id2-t1.png", p.imagemThumbLocal);
        assertEquals("id2.png", p.imagemLocal);
        File pasta = new File(Environment.getExternalStorageDirectory().getPath() + Util.Path);
        // A length equal to the served image shows the whole file was saved.
        assertEquals(new File("stubs/servidor/imagens/produto.png").length(), new File(pasta, "id2.png").length());
        assertTrue(new File(pasta, "id2-t1.png").exists());
    }
}
