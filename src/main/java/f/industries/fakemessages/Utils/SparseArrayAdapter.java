/*
 * Abstract list adapter over a SparseArray: positions index the values in key order, and item ids
 * are the keys.
 */
package f.industries.fakemessages.Utils;

import android.util.SparseArray;
import android.widget.BaseAdapter;

public abstract class SparseArrayAdapter<E> extends BaseAdapter {

    private SparseArray<E> items;

    /**
     * Must be called before the adapter is queried, and it does not notify observers.
     */
    public void setItems(SparseArray<E> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

}
