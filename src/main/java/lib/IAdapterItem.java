/*
 * Row contract: an id, a list flag and binding its own view.
 */
package lib;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Linha mostrada por AdapterData.
 */
public interface IAdapterItem {
    int getID();

    boolean isList();

    void bindView(Context context, View view, BaseAdapter adapter);
}
