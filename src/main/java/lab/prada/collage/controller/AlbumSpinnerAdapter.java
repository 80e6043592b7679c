/*
 * Fills a spinner with Album entries, each shown as a cover thumbnail next to the album name. The
 * closed spinner and its dropdown share one binding routine but inflate different layouts.
 * setAlbums swaps in a whole new list. Rows are recycled through a holder kept in each view's tag,
 * and covers are loaded from a local file path by the Ion image loader.
 */
package lab.prada.collage.controller;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.List;

import lab.prada.collage.R;
import lab.prada.collage.model.Album;

public class AlbumSpinnerAdapter extends ArrayAdapter<Album> {
    /**
     * Keeps the two child views so a recycled row skips findViewById.
     */
    private static class AlbumViewHolder {
        ImageView cover;
        TextView title;
    }

    private LayoutInflater inflater;

    public AlbumSpinnerAdapter(Context context) {
        // Both view methods are overridden and inflate their own layouts, so these ids serve only
        // as the base class defaults.
        super(context, R.layout.spinner_album_item, R.id.textview_album_title);
        inflater = LayoutInflater.from(context);
    }

    public void setAlbums(List<Album> albumInfos) {
        // Clearing first means the call replaces the list rather than appending to it.
        clear();
        addAll(albumInfos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createAlbumView(position, convertView, parent, R.layout.spinner_album_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createAlbumView(position, convertView, parent, R.layout.spinner_dropdown_album_item);
    }

    /**
     * A recycled convertView must carry the AlbumViewHolder that this method stored in its tag on
     * first inflation.
     */
    private View createAlbumView(int position, View convertView, ViewGroup parent, int albumLayoutId) {
        AlbumViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(albumLayoutId, parent, false);
            holder = new AlbumViewHolder();
            holder.cover = (ImageView)convertView.findViewById(R.id.imageview_album_cover);
            holder.title = (TextView)convertView.findViewById(R.id.textview_album_title);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder)convertView.getTag();
        }
        Album albumInfo = getItem(position);

        // The thumbnail path becomes a file URI string for Ion, which starts the load here and
        // fills the cover view later.
        File file = new File(albumInfo.getThumbnailPath());
        Ion.with(holder.cover).load(Uri.fromFile(file).toString());
        holder.title.setText(albumInfo.getName());
        return convertView;
    }
}
