package www.elecon.cl.conductoreselecon.Utils;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView adapter over a list the caller keeps filling. Subclasses create the holders;
 * binding hands the position to the holder.
 */
public abstract class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewGenericViewHolder> {
    private ArrayList<?> items;

    public RecycleViewAdapter(ArrayList<?> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecycleViewGenericViewHolder holder, int position) {
        holder.setDataOnView(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
