/*
 * Maps each subclass to a SQLite table through reflection: colunas() picks the mapped fields and
 * tipo() their column types, create() turns them into DDL, valores() copies them into
 * ContentValues, and fill() copies a Cursor row back into them. The instance methods that touch
 * the database use the helper given to connect(), so connect() must come first. idKey ties load()
 * and insert() to a later update(), delete() or save(). Errors are logged under Util.APP and
 * turned into false, -1, 0 or an error string rather than thrown.
 */
package lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.annotations.Ignorar;
import lib.annotations.PK;

/**
 * Mapeamento SQLite: a tabela tem o nome da classe e uma coluna por campo de instância (int, long,
 * double, String, boolean como 0/1 e Date como texto em Util.dateformatUTCMS). Campos estáticos, com
 * Ignorar ou de outros tipos ficam de fora; PK marca a chave. O banco é pedido ao helper a cada
 * chamada, porque outros trechos fecham o banco compartilhado.
 */
public abstract class DataObject {

    /** Chave da linha carregada ou inserida (0: nenhuma). */
    @Ignorar
    public long idKey = 0;
    @Ignorar
    private SQLiteOpenHelper data;

    /**
     * Needed before load, insert, update, delete, save and count, which read this helper; the
     * static execute and maxData take their own helper instead.
     */
    public void connect(SQLiteOpenHelper data) {
        this.data = data;
    }

    public void disconect() {
        data = null;
    }

    /**
     * Rows that draw themselves override this; the base version always throws.
     */
    public void bindView(Context context, View row, BaseAdapter adapter) {
        throw new RuntimeException("Não disponível.");
    }

    public String create() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tabela() + " (");
        String separador = "";
        for (Field f : colunas()) {
            sql.append(separador).append(f.getName()).append(' ').append(tipo(f));
            if (f.isAnnotationPresent(PK.class)) sql.append(" PRIMARY KEY");
            separador = ", ";
        }
        return sql.append(')').toString();
    }

    /**
     * Matches the key column against id as a bound string argument; false both when no row matches
     * and when anything throws, including a class with no PK.
     */
    public boolean load(int id) {
        try {
            Cursor c = data.getReadableDatabase().query(tabela(), null, chave().getName() + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
            try {
                if (!c.moveToFirst()) return false;
                fill(c);
                return true;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.e(Util.APP, "load() " + tabela() + " " + id, e);
            return false;
        }
    }

    /** Insere a linha e retorna o seu id (-1 em erro). */
    public long insert() {
        try {
            // valores(true) keeps the key unless it is auto and still 0, in which case SQLite
            // picks the rowid returned here.
            long id = data.getWritableDatabase().insertOrThrow(tabela(), null, valores(true));
            idKey = id;
            // Copying the new rowid into an auto key makes it equal to idKey, so a following
            // save() updates this row instead of inserting again.
            if (chave().getAnnotation(PK.class).auto()) chave().setInt(this, (int) id);
            return id;
        } catch (Exception e) {
            Log.e(Util.APP, "insert() " + tabela(), e);
            return -1;
        }
    }

    /** Atualiza a linha de idKey. */
    public boolean update() {
        try {
            // valores(false) leaves the key out, so an update never changes it; true only when at
            // least one row matched idKey.
            return data.getWritableDatabase().update(tabela(), valores(false), chave().getName() + " = ?",
                    new String[]{String.valueOf(idKey)}) > 0;
        } catch (Exception e) {
            Log.e(Util.APP, "update() " + tabela(), e);
            return false;
        }
    }

    /** Apaga a linha de idKey. */
    public boolean delete() {
        try {
            return data.getWritableDatabase().delete(tabela(), chave().getName() + " = ?",
                    new String[]{String.valueOf(idKey)}) > 0;
        } catch (Exception e) {
            Log.e(Util.APP, "delete() " + tabela(), e);
            return false;
        }
    }

    /** Atualiza a linha carregada (idKey igual à chave) ou insere uma nova. */
    public boolean save() {
        try {
            // Example: after load(5) idKey and the key are both 5, so this updates; an object
            // whose key was set to 7 without loading still has idKey 0, so it inserts. An insert()
            // result of -1 becomes false.
            return idKey == chave().getInt(this) ? update() : insert() > 0;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public int count(String where, String[] args) {
        try {
            // A null where counts every row; the long result is narrowed to int, and 0 is also
            // what an error gives.
            return (int) DatabaseUtils.queryNumEntries(data.getReadableDatabase(), tabela(), where, args);
        } catch (Exception e) {
            Log.e(Util.APP, "count() " + tabela(), e);
            return 0;
        }
    }

    public static String execute(SQLiteDatabase db, String sql, Object[] args) {
        try {
            // With null args the SQL runs without bindings; callers get "OK" or "ERRO: " plus the
            // message, never an exception.
            if (args == null) db.execSQL(sql);
            else db.execSQL(sql, args);
            return "OK";
        } catch (Exception e) {
            Log.e(Util.APP, "execute() " + sql, e);
            return "ERRO: " + e.getMessage();
        }
    }

    public static String execute(SQLiteOpenHelper data, String sql, Object[] args) {
        return execute(data.getWritableDatabase(), sql, args);
    }

    /** Maior data de uma coluna, ou new Date(0) sem linhas. */
    protected static Date maxData(SQLiteOpenHelper data, String tabela, String coluna) {
        // The epoch value is what comes back for an empty table or any error; tabela and coluna
        // are pasted into the SQL, so they must be plain names.
        Date dt = new Date(0);
        try {
            Cursor c = data.getReadableDatabase().rawQuery("SELECT max(" + coluna + ") FROM " + tabela, null);
            if (c.moveToFirst()) dt = Util.getDate(c.getString(0), dt);
            c.close();
        } catch (Exception e) {
            Log.e(Util.APP, "maxData() " + tabela, e);
        }
        return dt;
    }

    /** Preenche os campos com a linha atual do cursor. */
    void fill(Cursor c) throws IllegalAccessException {
        for (Field f : colunas()) {
            // Columns missing from the cursor are skipped, so a partial projection leaves those
            // fields as they were.
            int i = c.getColumnIndex(f.getName());
            if (i < 0) continue;
            // Only Date reaches the last branch, because colunas() drops every other type.
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(this, c.getInt(i));
            else if (t == long.class) f.setLong(this, c.getLong(i));
            else if (t == double.class) f.setDouble(this, c.getDouble(i));
            else if (t == boolean.class) f.setBoolean(this, c.getInt(i) != 0);
            else if (t == String.class) f.set(this, c.getString(i));
            else f.set(this, Util.getDate(c.getString(i), null));
        }
        // Setting idKey from the loaded key makes save() update this row.
        idKey = chave().getInt(this);
    }

    private ContentValues valores(boolean comChave) throws IllegalAccessException {
        ContentValues v = new ContentValues();
        for (Field f : colunas()) {
            PK pk = f.getAnnotation(PK.class);
            Object o = f.get(this);
            // Update always drops the key; insert drops only an auto key still at 0. Example: an
            // auto key of 0 is left for SQLite to number, an auto key of 12 is inserted as 12.
            if (pk != null && (!comChave || (pk.auto() && ((Integer) o) == 0))) continue;
            String nome = f.getName();
            // Booleans become 1/0 and dates text in Util.dateformatUTCMS, the forms fill() reads
            // back.
            if (o == null) v.putNull(nome);
            else if (o instanceof Integer) v.put(nome, (Integer) o);
            else if (o instanceof Long) v.put(nome, (Long) o);
            else if (o instanceof Double) v.put(nome, (Double) o);
            else if (o instanceof Boolean) v.put(nome, (Boolean) o ? 1 : 0);
            else if (o instanceof Date) v.put(nome, Util.GetDateString((Date) o, Util.dateformatUTCMS));
            else v.put(nome, (String) o);
        }
        return v;
    }

    private String tabela() {
        // The table is the simple class name, so renaming a subclass points it at another table.
        return getClass().getSimpleName();
    }

    private Field chave() {
        // First PK field in declaration order; the IllegalStateException for a class without one
        // is caught and logged by load, insert, update and delete.
        for (Field f : colunas()) {
            if (f.isAnnotationPresent(PK.class)) return f;
        }
        throw new IllegalStateException(tabela() + " sem PK");
    }

    private List<Field> colunas() {
        List<Field> ret = new ArrayList<>();
        // getDeclaredFields covers only the concrete class's own fields, so idKey, data and fields
        // of any intermediate superclass are never columns; the list is rebuilt on every call.
        for (Field f : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Ignorar.class) || tipo(f) == null)
                continue;
            f.setAccessible(true);
            ret.add(f);
        }
        return ret;
    }

    private static String tipo(Field f) {
        // null marks an unsupported type, which is how colunas() excludes it.
        Class<?> t = f.getType();
        if (t == int.class || t == long.class || t == boolean.class) return "INTEGER";
        if (t == double.class) return "REAL";
        if (t == String.class || t == Date.class) return "TEXT";
        return null;
    }
}
