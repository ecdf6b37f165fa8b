/*
 * getView reuses the offered row view or inflates the layout, then calls onEntrada with the item
 * at that position. The count and the items are read live from the shared list, so the caller
 * changes the list and then calls notifyDataSetChanged.
 */
package www.elecon.cl.conductoreselecon.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over a list the caller keeps filling: each row inflates the given layout and
 * onEntrada puts the item's data in it.
 */
public abstract class Lista_adaptador extends BaseAdapter {
    private ArrayList<?> entradas;
    private int R_layout_IdView;
    private Context contexto;

    public Lista_adaptador(Context contexto, int R_layout_IdView, ArrayList<?> entradas) {
        super();
        this.contexto = contexto;
        this.entradas = entradas;
        this.R_layout_IdView = R_layout_IdView;
    }

    @Override
    public View getView(int posicion, View view, ViewGroup pariente) {
        if (view == null) {
            view = LayoutInflater.from(contexto).inflate(R_layout_IdView, pariente, false);
        }
        // Runs for new and recycled views alike, so onEntrada must set every field of the row.
        onEntrada(entradas.get(posicion), view);
        return view;
    }

    @Override
    public int getCount() {
        return entradas.size();
    }

    @Override
    public Object getItem(int posicion) {
        return entradas.get(posicion);
    }

    @Override
    public long getItemId(int posicion) {
        // The id is just the position, so it does not follow an item when the list changes.
        return posicion;
    }

    public abstract void onEntrada(Object entrada, View view);
}
