/*
 * Stand-in for a view-query helper that no registry serves: wraps one view to set its click
 * listener, text and image, and decodes photo files into image views.
 */
package com.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class a_2 {
    private static final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(64);
    private final View view;

    public a_2(View view) {
        this.view = view;
    }

    public a_2 a(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public a_2 a(Spanned text) {
        ((TextView) view).setText(text);
        return this;
    }

    public a_2 a(int resId) {
        ((TextView) view).setText(resId);
        return this;
    }

    public View a() {
        return view;
    }

    public ImageView b() {
        return (ImageView) view;
    }

    public a_2 b(int resId) {
        b().setImageResource(resId);
        return this;
    }

    /** True while the photo is not on the device yet, so a grid shows a placeholder for it. */
    public boolean a(int position, View convertView, ViewGroup parent, String path) {
        return TextUtils.isEmpty(path) || !new File(path).isFile();
    }

    /** Decodes the file at no less than targetWidth pixels wide into the wrapped image view. */
    public a_2 a(File file, boolean useMemCache, int targetWidth, Runnable callback) {
        String key = file.getAbsolutePath() + "@" + targetWidth;
        Bitmap bitmap = useMemCache ? memCache.get(key) : null;
        if (bitmap == null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (targetWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= targetWidth) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (useMemCache && bitmap != null) {
                memCache.put(key, bitmap);
            }
        }
        b().setImageBitmap(bitmap);
        if (callback != null) {
            callback.run();
        }
        return this;
    }
}
