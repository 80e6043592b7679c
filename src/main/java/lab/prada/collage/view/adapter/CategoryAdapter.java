/*
 * Binds category cards in a RecyclerView. Each row inflates item_category, loads the category's
 * thumbnail into its image with Ion, and sends taps on that image to the listener. When the load
 * succeeds, the card background is tinted: it uses the category's pressed color if the listener
 * reports the category selected, and a dark transparent color otherwise. setCategories copies new
 * items in without any change notification, so the caller must trigger the refresh.
 */
package lab.prada.collage.view.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import lab.prada.collage.R;
import lab.prada.collage.model.CategoryResponse;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final Context context;
    /**
     * Owned by the adapter and refilled in place, so this reference never changes after
     * construction.
     */
    private List<CategoryResponse.Category> categories = new ArrayList<>();
    /**
     * Stays null until setListener is called, and every use below checks for null first.
     */
    private CategoryListener listener;

    public CategoryAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
        bindCategory(categoryViewHolder, position);
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent,
                                                int viewType) {
        return new CategoryViewHolder(LayoutInflater
                .from(context).inflate(R.layout.item_category, parent, false));
    }

    /**
     * The click handler and the load callback both capture this position's category. A tap on the
     * image therefore reports the item that was bound here.
     */
    public void bindCategory(final CategoryViewHolder holder, int position) {
        final CategoryResponse.Category data = categories.get(position);

        ImageView iv = (ImageView) holder.itemView.findViewById(R.id.image);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCategorySelected(data);
                }
            }
        });
        // The tint is applied only inside this callback and only when the load has no error. If
        // the load fails, the card keeps whatever background it already had.
        Ion.with(iv).load(data.thumbnail)
                .withBitmapInfo()
                .setCallback(new FutureCallback<ImageViewBitmapInfo>() {
                    @Override
                    public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                        if (e == null) {
                            int color = context.getResources()
                                    .getColor(R.color.dark_transparent);
                            // Selected categories use their own color instead of the default
                            if ((listener != null) && listener.isCategorySelected(data)) {
                                color = data.pressedColor.toColor();
                            }
                            ((CardView) holder.itemView).setCardBackgroundColor(color);
                        }

                    }


                });
    }

    /**
     * Copies the elements rather than keeping the caller's list. Later changes to the passed list
     * do not affect the adapter.
     */
    public void setCategories(List<CategoryResponse.Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    /**
     * Matches with equals and returns -1 when the category is absent.
     */
    public int indexOfCategory(CategoryResponse.Category category) {
        return categories.indexOf(category);
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Both methods are called during binding. isCategorySelected is checked only when a thumbnail
     * finishes loading, so it reads the selection state at that moment.
     */
    public interface CategoryListener {
        void onCategorySelected(CategoryResponse.Category data);

        boolean isCategorySelected(CategoryResponse.Category data);
    }


}
