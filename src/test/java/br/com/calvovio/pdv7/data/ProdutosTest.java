/*
 * Each test syncs a fresh database from the substitute server as a SAIDA terminal. It then checks
 * the product grid adapter and its filters, the cell bindView fills for a product id, thumbnail
 * loading on a CARDAPIO terminal, and the static queries on Produtos and related tables.
 */
package br.com.calvovio.pdv7.data;

import static br.com.calvovio.Apoio.esperar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calvovio.Apoio;
import br.com.calvovio.pdv7.Idioma;
import br.com.calvovio.pdv7.R;
import br.com.calvovio.pdv7.SincronizacaoTest;
import br.com.calvovio.pdv7.TipoPDV;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;
import br.com.calvovio.pdv7.Services.LoadServices;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lib.AdapterData;
import lib.DataObject;
import lib.Util;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProdutosTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Apoio.limpar();
        WebTerminal.server = Apoio.iniciarServidor();
        WebDispositivo.tipoPdv = TipoPDV.SAIDA;
        SincronizacaoTest.sincronizar(Apoio.contexto(), null);
        // Clears the finished sync task so it is not held across tests.
        LoadServices.task = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Apoio.pararServidor();
        // The quantity listener is static, so it is cleared for the next test.
        Produtos.setItemCountProdListiner(null);
    }

    private static List<String> nomes(AdapterData<Produtos> adapter) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ret.add(((Produtos) adapter.getObject(i)).produto);
        return ret;
    }

    @Test
    public void gradeDeProdutos() {
        GridView grade = new GridView(activity);
        final List<String> selecionados = new ArrayList<>();
        AdapterData<Produtos> adapter = Produtos.getAdapter(grade, R.layout.item_produto,
                (produto, longo) -> selecionados.add(produto.produto + (longo ? " longo" : "")));
        // Category 0 with no text shows four of the five synced products, in this order, and the
        // adapter is attached to the grid.
        adapter.Filtrar(0, null);
        assertEquals(adapter, grade.getAdapter());
        assertEquals(List.of("Cafezinho", "Café expresso", "Suco de laranja", "X-Burguer"), nomes(adapter));

        View celula = adapter.getView(1, null, grade);
        grade.performItemClick(celula, 1, adapter.getItemId(1));
        grade.getOnItemLongClickListener().onItemLongClick(grade, celula, 1, adapter.getItemId(1));
        // A click passes false and a long click true for the same product.
        assertEquals(List.of("Café expresso", "Café expresso longo"), selecionados);

        adapter.Filtrar(3, null);
        assertEquals(List.of("Suco de laranja"), nomes(adapter));
        // With multicategoria on, category 3 finds Suco de laranja through ProdutoCategoria; with
        // it off, only each product's own idCategoria counts, so 3 is empty and 2 gives X-Burguer.
        WebTerminal.multicategoria = false;
        adapter.Filtrar(3, null);
        assertEquals(List.of(), nomes(adapter));
        adapter.Filtrar(2, null);
        assertEquals(List.of("X-Burguer"), nomes(adapter));

        // A number selects by product id: 3 finds Suco de laranja and 5 finds nothing. Text
        // ignores case, and the test expects "ranj" inside a word to match but "ran" not.
        adapter.Filtrar(0, "3");
        assertEquals(List.of("Suco de laranja"), nomes(adapter));
        adapter.Filtrar(0, "5");
        assertEquals(List.of(), nomes(adapter));
        adapter.Filtrar(0, "caf");
        assertEquals(List.of("Cafezinho", "Café expresso"), nomes(adapter));
        adapter.Filtrar(0, "laranja");
        assertEquals(List.of("Suco de laranja"), nomes(adapter));
        adapter.Filtrar(0, "ranj");
        assertEquals(List.of("Suco de laranja"), nomes(adapter));
        adapter.Filtrar(0, "ran");
        assertEquals(List.of(), nomes(adapter));
    }

    private View celula(int idProduto) {
        // Only idProduto is set; bindView fills the cell from the database by that id, with no
        // adapter.
        View celula = activity.getLayoutInflater().inflate(R.layout.item_produto, null);
        Produtos p = new Produtos();
        p.idProduto = idProduto;
        p.bindView(activity, celula, null);
        return celula;
    }

    private static String texto(View celula, int id) {
        return ((TextView) celula.findViewById(id)).getText().toString();
    }

    @Test
    public void celulaDoProduto() {
        View cafe = celula(1);
        assertEquals("Café expresso", texto(cafe, R.id.tvProduto));
        assertEquals("Café curto", texto(cafe, R.id.tvDescricao));
        assertEquals(String.format("R$ %.2f", 5.5), texto(cafe, R.id.tvValor));
        assertEquals(View.GONE, cafe.findViewById(R.id.tvProdutoInativo).getVisibility());

        // For an unavailable product the name moves to tvProdutoInativo and the price is hidden.
        View burguer = celula(4);
        assertEquals(View.GONE, burguer.findViewById(R.id.tvProduto).getVisibility());
        assertEquals("X-Burguer", texto(burguer, R.id.tvProdutoInativo));
        assertEquals(View.VISIBLE, burguer.findViewById(R.id.tvProdutoInativo).getVisibility());
        assertEquals(View.GONE, burguer.findViewById(R.id.tvValor).getVisibility());

        // The listener gives the ordered quantity per id: 2 for product 1 shows the count and the
        // selected background, and 0 hides the count.
        Produtos.setItemCountProdListiner(id -> id == 1 ? 2 : 0);
        // English translations replace the name and the description.
        WebTerminal.idiomaAtual = Idioma.en_US;
        cafe = celula(1);
        assertEquals("Espresso", texto(cafe, R.id.tvProduto));
        assertEquals("Short coffee", texto(cafe, R.id.tvDescricao));
        assertEquals("2", texto(cafe, R.id.tvQTD));
        assertEquals(activity.getColor(R.color.background_produtoselect), ((ColorDrawable) cafe.findViewById(R.id.tvProduto).getBackground()).getColor());
        View cafezinho = celula(2);
        assertEquals("Cafezinho", texto(cafezinho, R.id.tvProduto));
        assertEquals(View.GONE, cafezinho.findViewById(R.id.tvQTD).getVisibility());
        assertEquals(activity.getColor(R.color.background_produto), ((ColorDrawable) cafezinho.findViewById(R.id.tvProduto).getBackground()).getColor());

        // An empty translation is shown as empty, not replaced by the Portuguese name.
        ProdutosTraducao vazia = new ProdutosTraducao();
        vazia.connect(SQLiteData.getInstance(activity));
        vazia.idioma = "en_US";
        vazia.produto = 2;
        vazia.nome = "";
        vazia.insert();
        assertEquals("", texto(celula(2), R.id.tvProduto));
    }

    @Test
    public void miniaturaNoCardapio() throws Exception {
        WebDispositivo.tipoPdv = TipoPDV.CARDAPIO;
        // The first bind in CARDAPIO mode downloads the thumbnail in the background and records
        // its local name; the test expects a drawable 48 px wide.
        View cafe = celula(1);
        esperar(() -> "id1-t1.png".equals(Produtos.getByID(activity, 1).imagemThumbLocal));
        assertEquals(48, ((ImageView) cafe.findViewById(R.id.ivFoto)).getDrawable().getIntrinsicWidth());
        assertEquals(true, new File(Util.getDefaultPath(), "id1-t1.png").exists());

        Field cRoot = Produtos.class.getDeclaredField("cRoot");
        cRoot.setAccessible(true);
        File local = new File((String) cRoot.get(null), "id1-t1.png");
        // A file placed in the cRoot directory, followed by stopping the server, checks that the
        // thumbnail is then taken from disk.
        FileUtils.copyFile(new File("stubs/servidor/imagens/produto.png"), local);
        Apoio.pararServidor();
        ImageView foto = celula(1).findViewById(R.id.ivFoto);
        assertEquals(48, foto.getDrawable().getIntrinsicWidth());

        // The private received counter grows when a download fails; product 2 has no local file,
        // so a drawable 32 px wide is expected instead.
        Field falhas = Produtos.class.getDeclaredField("received");
        falhas.setAccessible(true);
        int antes = falhas.getInt(null);
        View semServidor = celula(2);
        esperar(() -> {
            try {
                return falhas.getInt(null) > antes;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(32, ((ImageView) semServidor.findViewById(R.id.ivFoto)).getDrawable().getIntrinsicWidth());

        // A NULL thumbnail name must still bind the text.
        DataObject.execute(SQLiteData.getInstance(activity), "UPDATE Produtos SET imagemThumbLocal = NULL WHERE idProduto = ?", new Object[]{3});
        assertEquals("Suco de laranja", texto(celula(3), R.id.tvProduto));
    }

    @Test
    public void consultas() {
        Activity c = activity;
        assertEquals("Cafezinho", Produtos.getByID(c, 2).produto);
        // An unknown id gives an empty object with id 0, and getProdutoValor falls back to the id
        // as text and 0.0.
        assertEquals(0, Produtos.getByID(c, 99).idProduto);
        assertEquals(3.0, Produtos.getValor(c, 2), 0.001);
        assertEquals("Cafezinho", Produtos.getProduto(c, 2));
        assertArrayEquals(new Object[]{"Cafezinho", 3.0}, Produtos.getProdutoValor(c, 2));
        assertArrayEquals(new Object[]{"99", 0.0}, Produtos.getProdutoValor(c, 99));
        assertEquals(List.of(Produtos.getByID(c, 4)), Produtos.getByIDCategoria(c, "2"));
        assertEquals(5, Produtos.count(c));

        List<PainelModificacao> paineis = Produtos.extractPaineis(c, Produtos.getByID(c, 4));
        assertEquals(1, paineis.size());
        assertEquals("Ponto da carne", paineis.get(0).nome);
        // Only item 21 of the panel comes preselected.
        for (ProdutoModificacao item : paineis.get(0).produtoModificacaoList)
            assertEquals(item.idProdutoModificacao == 21, item.SelecionadoItem);
        assertEquals(2, paineis.get(0).produtoModificacaoList.size());

        ProdutoCategoria pc = new ProdutoCategoria(c);
        pc.connect(SQLiteData.getInstance(c));
        // Loads the ProdutoCategoria row with key 4, which links Suco de laranja to Sobremesas;
        // with idProduto 0 there is no product.
        pc.load(4);
        assertEquals("Suco de laranja", pc.getProduto().produto);
        assertEquals("Sobremesas", pc.getCategoria().categoria);
        pc.idProduto = 0;
        assertNull(pc.getProduto());

        // Clear empties products and categories but, as the last check shows, leaves the six
        // ProdutoCategoria rows.
        SQLiteData.getInstance(c).Clear();
        assertEquals(0, Produtos.count(c));
        assertNull(Categorias.getByID(c, 1).categoria);
        assertEquals(6, pc.count(null, null));
    }
}
