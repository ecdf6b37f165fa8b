package www.elecon.cl.conductoreselecon.Utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder that fills its own row for a position.
 */
public abstract class RecycleViewGenericViewHolder extends RecyclerView.ViewHolder {

    public RecycleViewGenericViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setDataOnView(int position);
}
