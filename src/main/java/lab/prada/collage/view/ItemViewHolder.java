/*
 * Plain holder wrapping an item view for a RecyclerView adapter.
 */
package lab.prada.collage.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
