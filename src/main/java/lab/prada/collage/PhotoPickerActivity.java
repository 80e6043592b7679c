/*
 * Hosts a PhotoAdderFragment over the whole content area and turns the first pick into the
 * activity result, finishing at once.
 */
package lab.prada.collage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import lab.prada.collage.model.PhotoInfo;

/**
 * Picks one photo from the gallery and returns its Uri.
 */
public class PhotoPickerActivity extends BaseActivity implements PhotoAdderListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PhotoAdderFragment.newInstance(1))
                    .commit();
        }
    }

    @Override
    public boolean onPhotoPicked(PhotoInfo photoInfo) {
        // The result is a file Uri built from the photo's path, set before finish so the caller
        // receives it.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(photoInfo.getPath()))));
        finish();
        return true;
    }

    @Override
    public void onAlbumChanging() {
        // one photo is picked and returned at once, so there is no selection to clear
    }
}
