/*
 * Single SQLiteOpenHelper for the "pdv7.db" database at schema version 62, shared through
 * getInstance. onCreate builds each table from its DataObject's create() SQL. onUpgrade drops
 * those tables and calls onCreate again, and Clear empties table contents while leaving the
 * schema. OK is false from the start of a create or upgrade until onCreate runs to its end.
 */
package br.com.calvovio.pdv7.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.ref.WeakReference;

import lib.DataObject;
import lib.Util;

public class SQLiteData extends SQLiteOpenHelper
    {
    private static SQLiteData        instance;
    public         boolean           OK      = true;
    private        WeakReference<Context> context = null;

    private SQLiteData( Context ctx )
        {
        super( ctx, "pdv7.db", null, 62 );
        // Held weakly, so keeping the helper in a static does not keep the Context from being
        // collected.
        context = new WeakReference<Context>( ctx );
        }

    public static SQLiteData getInstance( Context ctx )
        {
        // The first caller's Context builds the instance; Contexts passed later are ignored.
        if( instance == null )
            {
            instance = new SQLiteData( ctx );
            }
        return instance;
        }

    @Override
    public synchronized void close()
    {
        Log.i( "SQLiteData", "Close called" );
        super.close();
    }

    @Override
    public void onCreate( SQLiteDatabase db )
        {
        // msg collects each step's label and execute result, so the log shows how far creation got
        // if an exception stops it.
        String msg = "\nCriando Banco de Dados\n";
        try
            {
            OK = false;
            Log.i( Util.APP, "onCreate() Start!" );
            msg += "\nCriando Tabela de Categorias: ";
            msg += DataObject.execute( db, new Categorias().create(), null );
            msg += "\nCriando Tabela de Produtos: ";
            msg += DataObject.execute( db, new Produtos().create(), null );
            msg += "\nCriando Tabela de ProdutoCategoria: ";
            msg += DataObject.execute( db, new ProdutoCategoria( null ).create(), null );
            msg += "\nCriando Tabela de Painel de Modificacao: ";
            msg += DataObject.execute( db, new PainelModificacao().create(), null );
            msg += "\nCriando Tabela de produto de Modificacao: ";
            msg += DataObject.execute( db, new ProdutoModificacao( null ).create(), null );
            msg += "\nCriando Tabela de Areas: ";
            msg += DataObject.execute( db, new Areas().create(), null );
            msg += DataObject.execute( db, new ProdutosTraducao().create(), null );
            Log.i( Util.APP, "onCreate() end! " + msg );
            OK = true;
            }
        catch( Exception e )
            {
            // The exception is logged and not rethrown, so OK stays false for callers to check.
            Log.e( Util.APP, "onCreate() ERROR " + msg, e );
            }
        }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
        // Any version change drops every table and recreates it, so stored rows are discarded
        // rather than migrated.
        OK = false;
        Log.i( Util.APP, "onUpgrade()" );
        DataObject.execute( db, "DROP TABLE Categorias", null );
        DataObject.execute( db, "DROP TABLE Produtos", null );
        DataObject.execute( db, "DROP TABLE ProdutoCategoria", null );
        DataObject.execute( db, "DROP TABLE PainelModificacao", null );
        DataObject.execute( db, "DROP TABLE ProdutoModificacao", null );
        DataObject.execute( db, "DROP TABLE Areas", null );
        DataObject.execute( db, "DROP TABLE ProdutosTraducao", null );
        onCreate( db );
        }

    public void Clear(  )
        {
        // Runs through the helper itself rather than a given SQLiteDatabase, deleting rows while
        // the tables remain.
        DataObject.execute( this, "DELETE FROM Categorias", null );
        DataObject.execute( this, "DELETE FROM Produtos", null );
        DataObject.execute( this, "DELETE FROM PainelModificacao", null );
        DataObject.execute( this, "DELETE FROM ProdutoModificacao", null );
        DataObject.execute( this, "DELETE FROM Areas", null );
        }

    }
