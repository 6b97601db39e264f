/*
 * Stores the link between a product id and a category id as a DataObject row, and builds those
 * rows from XML. Fill walks a NodeList of records, publishes progress in LoadServices.LoadStatus
 * and hands each record's child nodes to UpdateInsertDelete. UpdateInsertDelete opens its own
 * connection from the shared SQLiteData helper, updates or inserts the row, then disconnects.
 * getProduto and getCategoria resolve the stored ids through the Context given to the constructor.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import br.com.calvovio.pdv7.Services.LoadServices;

import lib.DataObject;
import lib.Util;
import lib.annotations.Ignorar;
import lib.annotations.PK;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProdutoCategoria extends DataObject
    {
    @PK
    public int            idProdutoCategoria;
    public int            idProduto;
    public int            idCategoria;
    @Ignorar
    private final Context mContext;

    public ProdutoCategoria( Context ctx )
        {
        mContext = ctx;
        }

    public ProdutoCategoria(  )
        {
        mContext = null;
        }

    /**
     * produtos goes into IN (...) verbatim, so it must be a comma-separated id list such as
     * "3,7,12". SQLite errors are logged and thrown on to the caller.
     */
    public static void deletarCategoriasProduto( SQLiteDatabase db, String produtos )
        {
        try
            {
            db.execSQL( String.format( "DELETE FROM ProdutoCategoria WHERE idProduto in (%s)", produtos ) );
            }
        catch( SQLiteException ex )
            {
            Log.e( Util.APP, ex.getLocalizedMessage(), ex );
            throw ex;
            }
        }

    /**
     * Returns false if any record failed, but keeps going, so every record is still processed. For
     * 4 records the second pass reports "2 de 4 (50.0%)". An empty list reports nothing and
     * returns true.
     */
    public static boolean Fill( Context context, NodeList produtoCategoria )
        {
        boolean ret = true;
        for( int n = 0; n < produtoCategoria.getLength(); n++ )
            {
            LoadServices.LoadStatus = String.format( context.getResources().getConfiguration().locale,
                    "Relacionando Produtos e Categorias %d de %d (%.1f%%)", n + 1,
                    produtoCategoria.getLength(), ( ( n + 1 ) * 100 ) / ( double )produtoCategoria.getLength() );
            if( !UpdateInsertDelete( context, produtoCategoria.item( n ).getChildNodes() ) )
                ret = false;
            }
        return ret;
        }

    private static boolean UpdateInsertDelete( Context context, NodeList campos )
        {
        // Each record gets a fresh object and connection, which disconect releases before
        // returning.
        ProdutoCategoria produtoCategoria = new ProdutoCategoria();
        produtoCategoria.connect( SQLiteData.getInstance( context ) );
        boolean           ret  = false;
        Node              node;
        String            nome, valor;

        for( int j = 0; j < campos.getLength(); j++ )
            {
            node  = campos.item( j );
            nome  = node.getNodeName();
            valor = node.getTextContent();
            // Only these three XML names are read and other child nodes are skipped; a missing
            // idProdutoCategoriaProduto node leaves the key at 0.
            switch( nome )
                {
                case "idProdutoCategoriaProduto":
                    // When load finds no row for the id, the id is still stored so the insert
                    // below keeps the key from the XML.
                    if( !produtoCategoria.load( Util.getInt( valor ) ) ) produtoCategoria.idProdutoCategoria = Util.getInt( valor );
                    break;
                case "idProduto":
                    produtoCategoria.idProduto = Util.getInt( valor );
                    break;
                case "idCategoriaProduto":
                    produtoCategoria.idCategoria = Util.getInt( valor );
                    break;
                }
            }
        // Equal keys pick update, otherwise insert. An insert counts as success only for a result
        // above 0, and the second comparison only chooses between the OK and ERRO log lines.
        if( produtoCategoria.idKey == produtoCategoria.idProdutoCategoria )
            {
            ret = produtoCategoria.update();
            }
        else
            {
            if( produtoCategoria.insert() > 0 ) ret = true;
            if( produtoCategoria.idKey == produtoCategoria.idProdutoCategoria )
                Log.d( Util.APP, "OK " + produtoCategoria.idProdutoCategoria );
            else
                Log.d( Util.APP, "ERRO " + produtoCategoria.idProdutoCategoria );
            }
        produtoCategoria.disconect();
        return ret;
        }

    @Override
    public void bindView( Context context, View row, BaseAdapter adapter )
        {
        // Throws on every call, so this type cannot be bound as a list row.
        throw new RuntimeException( "No disponvel." );
        }

    public Produtos getProduto(  )
        {
        // Ids of zero or less return null without a lookup.
        if( idProduto <= 0 ) return null;
        return Produtos.getByID( mContext, idProduto );
        }

    public Categorias getCategoria(  )
        {
        if( idCategoria <= 0 ) return null;
        return Categorias.getByID( mContext, idCategoria );
        }
    }
