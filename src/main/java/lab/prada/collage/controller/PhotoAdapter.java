/*
 * Feeds a RecyclerView grid of GifhyImage items, where each cell first loads a small preview and
 * then swaps in the preferred or full image, using the preview bitmap as its placeholder. A click
 * reports the image to the ImageClickListener and then flips that position in a selection table.
 * The image list is filled through addImage and clearImages, and release empties both collections.
 */
package lab.prada.collage.controller;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lab.prada.collage.R;
import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.model.GifhyImage;
import lab.prada.collage.view.ItemViewHolder;

public class PhotoAdapter extends RecyclerView.Adapter {

    private final Context context;
    private ImageClickListener listener;

    /**
     * Backing list for getItemCount and bindPhotoViewHolder. addImage and clearImages change it
     * without notifying the RecyclerView, so the grid shows a change only after the caller
     * notifies the adapter.
     */
    private final List<GifhyImage> images = new ArrayList<GifhyImage>();
    /**
     * Keys are adapter positions, and a key being present means selected. The stored Boolean is
     * always true.
     */
    private Hashtable<Integer, Boolean> selectedPositions = new Hashtable<Integer, Boolean>();

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }

    public void toggleSelection(int pos) {
        if (selectedPositions.size() <= 12) {
            if (!selectedPositions.containsKey(pos))
                selectedPositions.put(pos, true);
            else
                selectedPositions.remove(pos);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Ids equal positions, so an item's id changes when items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhotoViewHolder((ItemViewHolder) holder, position);
    }

    public PhotoAdapter(Context ctx) {
        this.context = ctx;
    }

    public void release() {
        images.clear();
        selectedPositions.clear();
        selectedPositions = null;
    }

    /**
     * Inflates item_grid_image without attaching it to the parent, because the RecyclerView
     * attaches it itself.
     */
    public ItemViewHolder createPhotoViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_grid_image, viewGroup, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    public void bindPhotoViewHolder(ItemViewHolder holder, int position) {
        ImageView imgView = (ImageView) holder.itemView.findViewById(R.id.image);
        // Captured by both callbacks below, so a later load result or click refers to the item
        // bound here.
        final GifhyImage gifData = images.get(position);

        Ion.with(imgView)
                .placeholder(R.drawable.im_loading)
                .load(gifData.getPreviewUrl())
                .withBitmapInfo()
                .setCallback(new FutureCallback<ImageViewBitmapInfo>() {
                    @Override
                    public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                        onImageLoaded(e, result);
                    }

                    public void onImageLoaded(Exception e, ImageViewBitmapInfo result) {
                        // When getPreferredUrl is null or empty, the full getUrl is loaded
                        // instead.
                        String url = TextUtils.isEmpty(gifData.getPreferredUrl()) ?
                                gifData.getUrl() : gifData.getPreferredUrl();

                        // The decoded preview becomes the placeholder, so the cell keeps showing
                        // it until the larger image arrives.
                        if (e == null && result != null && result.getBitmapInfo() != null) {
                            Ion.with(imgView)
                                    .placeholder(new BitmapDrawable(context.getResources(), result.getBitmapInfo().bitmap))
                                    .load(url);
                        } else {
                            // A failed preview still starts the full load, only over the loading
                            // drawable instead of the preview.
                            ErrorLogger.log(e);

                            Ion.with(imgView)
                                    .placeholder(R.drawable.im_loading)
                                    .load(url);
                        }
                    }
                });

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onImageClick(gifData);
                }

                // Runs after the listener call, so the listener sees the selection table as it was
                // before this click.
                toggleSelection(position);
            }
        });
    }

    public void addImage(GifhyImage image) {
        images.add(image);
    }

    public void clearImages() {
        images.clear();
    }
}
