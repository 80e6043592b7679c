/*
 * Binds PhotoInfo items to grid cells, each showing a photo read from its file path. The cell
 * width is computed once in the constructor from the screen width, the column count and the
 * spacing, and photos are decoded to half that width. While the grid flings, photos not yet in the
 * memory cache get a centered placeholder instead of being decoded.
 */
package lab.prada.collage.controller;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.io.File;

import lab.prada.collage.R;
import lab.prada.collage.model.PhotoInfo;
import lab.prada.collage.util.CommonUtils;

public class PhotoGridAdapter extends ArrayAdapter<PhotoInfo> {
    private LayoutInflater inflater;
    private int itemWidth;

    public PhotoGridAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
        int col = getContext().getResources().getInteger(R.integer.adder_fragment_gridview_column_num);
        float spacing = getContext().getResources().getDimension(R.dimen.adder_fragment_gridview_vertical_spacing);
        Point screenSize = CommonUtils.getScreenSize(context);
        // Total spacing is subtracted before the width is split among the columns, e.g. screen
        // 1080, 3 columns, spacing 8.0: round(2 × 8.0) = 16, so (1080 − 16) / 3 = 354.
        itemWidth = (int)((screenSize.x - (int)(Math.round((col - 1) * spacing))) / col);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        //create
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_photo, parent, false);
        }

        PhotoInfo pi = getItem(position);
        String path = pi.getPath();
        // A fresh AQuery wraps the cell's image view on every bind.
        AQuery aq = new AQuery(view.findViewById(R.id.image));
        // While the grid flings and the photo is not in the memory cache, aq.shouldDelay(...)
        // returns true and a centered placeholder drawable is shown instead of the photo.
        if (aq.shouldDelay(position, view, parent, path)) {
            aq.getImageView().setScaleType(ImageView.ScaleType.CENTER);
            aq.image(R.drawable.im_adder_downloading_dark);
        } else {
            File photoPath = new File(path);
            aq.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The true flag turns on AQuery's memory cache, and the target width is half the cell
            // width, e.g. 177 for a 354-pixel cell.
            aq.image(photoPath, true, itemWidth/2, null);
        }

        return view;
    }

}
