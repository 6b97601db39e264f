/*
 * Base adapter for lists and grids whose rows come from a database cursor. Subclasses supply the
 * query through getFilter. Filtrar turns each cursor row into a new T through its no-argument
 * constructor and fill, then attaches itself to the view and signals the change. getView inflates
 * or reuses itemLayout and lets each item bind its own view.
 */
package lib;

import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter de uma grade ou lista: as linhas vêm do cursor de getFilter, cada uma lida num T.
 */
public abstract class AdapterData<T extends DataObject & IAdapterItem> extends BaseAdapter {

    private final Class<T> classe;
    private final AbsListView view;
    private final int itemLayout;
    private final List<T> itens = new ArrayList<>();

    public AdapterData(Class<T> classe, AbsListView view, int itemLayout) {
        this.classe = classe;
        this.view = view;
        this.itemLayout = itemLayout;
    }

    public abstract Cursor getFilter(Integer opcao, String sVal);

    /**
     * Aplica o filtro: lê as linhas de getFilter, liga-se à view e a atualiza.
     */
    public void Filtrar(Integer opcao, String sVal) {
        itens.clear();
        Cursor c = getFilter(opcao, sVal);
        try {
            // Any exception, such as one from a T without an accessible no-argument constructor,
            // stops reading at that row, and the rows read so far stay in the list.
            while (c.moveToNext()) {
                T item = classe.newInstance();
                item.fill(c);
                itens.add(item);
            }
        } catch (Exception e) {
            Log.e(Util.APP, "Filtrar()", e);
        } finally {
            // The cursor is closed even when reading fails.
            c.close();
        }
        // The adapter is set on the view only on the first call; later calls just notify the view
        // of the change.
        if (view.getAdapter() != this) view.setAdapter(this);
        notifyDataSetChanged();
    }

    public Object getObject(int position) {
        return itens.get(position);
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item's getID.
        return itens.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        itens.get(position).bindView(parent.getContext(), convertView, this);
        return convertView;
    }
}
