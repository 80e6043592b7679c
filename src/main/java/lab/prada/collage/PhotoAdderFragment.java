/*
 * Lists the device's photo albums in a spinner and the photos of the chosen album in a grid, and
 * passes each photo the user taps to the host activity. Two cursor loaders, told apart by the
 * ThumbnailsQuery ids, do the reading: the album loader's result fills the spinner and reselects
 * the saved position, and the spinner's selection callback restarts the photo loader with that
 * album's id. handleLoadResult then swaps the grid's contents. The host activity must implement
 * PhotoAdderListener, which onAttach checks by casting. selectedAlbumPos is the one piece of state
 * that is kept across recreation.
 */
package lab.prada.collage;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collection;

import lab.prada.collage.controller.AlbumSpinnerAdapter;
import lab.prada.collage.controller.PhotoGridAdapter;
import lab.prada.collage.model.Album;
import lab.prada.collage.model.PhotoInfo;
import lab.prada.collage.util.MediaQuery;

public class PhotoAdderFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null first.
     */
    private PhotoAdderListener listener;
    private ViewSwitcher switcher;
    private Spinner albumSpinner;
    private AlbumSpinnerAdapter albumAdapter;
    private GridView photoGrid;
    private PhotoGridAdapter photoAdapter;
    /**
     * Index of the album last chosen in the spinner; it is saved in onSaveInstanceState and
     * reapplied after each album load.
     */
    private int selectedAlbumPos = 0;

    public static PhotoAdderFragment newInstance(int remaingPhotoNum) {
        PhotoAdderFragment fragment = new PhotoAdderFragment();
        Bundle args = new Bundle();
        // The count is stored under "extra_photos_capacity" in the fragment arguments, so it
        // survives recreation along with them.
        args.putInt("extra_photos_capacity", remaingPhotoNum);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoAdderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh create just starts the album loader; after recreation the loader is restarted,
        // so the albums are queried again and the saved position can be reselected on the new
        // result.
        if (savedInstanceState == null) {
            getLoaderManager().initLoader(ThumbnailsQuery.ALBUM_TOKEN, null, this);
        } else {
            selectedAlbumPos = savedInstanceState.getInt("saved_selected_pos", 0);
            getLoaderManager().restartLoader(ThumbnailsQuery.ALBUM_TOKEN, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_adder_photo,
                container, false);
        switcher = (ViewSwitcher) mainView.findViewById(R.id.gallery_list_switchere);
        // album spinner
        albumSpinner = (Spinner) mainView.findViewById(R.id.gallery_album_spinner);
        albumAdapter = new AlbumSpinnerAdapter(this.getActivity());
        albumSpinner.setOnItemSelectedListener(this);
        albumSpinner.setAdapter(albumAdapter);

        // photo grid
        photoGrid = (GridView) mainView.findViewById(R.id.gridview_photos);
        photoAdapter = new PhotoGridAdapter(this.getActivity());
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);
        return mainView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PhotoAdderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case ThumbnailsQuery.ALBUM_TOKEN:
                loader = MediaQuery.createAlbumsLoader(getActivity());
                break;
            case ThumbnailsQuery.PHOT_TOKEN:
                // The photo loader is only built when the args carry a non-empty "extra_album_id",
                // and onItemSelected always supplies one; otherwise this returns null.
                if (args.containsKey("extra_album_id")) {
                    String albumId = args.getString("extra_album_id");
                    if (!TextUtils.isEmpty(albumId)) {
                        loader = MediaQuery.createPhotosLoader(getActivity(), albumId);
                    }
                }
                break;
        }
        return loader;
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        final Activity activity = getActivity();
        // Results can arrive after the fragment has left its activity or while the activity is
        // finishing; in either case they are dropped without touching the views.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (loader.getId()) {
            case ThumbnailsQuery.ALBUM_TOKEN: {
                Collection<Album> albums = MediaQuery.readAlbums(data);
                // An empty album list disables the spinner, detaches both adapters and shows the
                // switcher's second child, so neither view keeps showing stale entries.
                if (albums == null || albums.size() <= 0) {
                    Toast.makeText(activity, R.string.empty_gallery, Toast.LENGTH_SHORT).show();
                    albumSpinner.setEnabled(false);
                    albumSpinner.setAdapter(null);
                    photoGrid.setAdapter(null);
                    switcher.setDisplayedChild(1);
                } else {
                    albumSpinner.setEnabled(true);
                    // An earlier empty result detached the adapters.
                    if (albumSpinner.getAdapter() == null) {
                        albumSpinner.setAdapter(albumAdapter);
                        photoGrid.setAdapter(photoAdapter);
                    }
                    // The albums are copied into a new list before they are handed to the adapter.
                    albumAdapter.setAlbums(new ArrayList<Album>(albums));
                    // Reselects the saved position; the photo load itself is started from
                    // onItemSelected, not from here.
                    albumSpinner.setSelection(selectedAlbumPos);
                    switcher.setDisplayedChild(0);
                }
            }
            break;
            case ThumbnailsQuery.PHOT_TOKEN: {
                Collection<PhotoInfo> newPhotos = MediaQuery.readPhotos(data);
                // An empty photo result returns early, but onItemSelected has already cleared the
                // adapter, so an empty album leaves the grid empty.
                if (newPhotos == null || newPhotos.size() <= 0) {
                    return;
                }
                photoAdapter.clear();
                photoAdapter.addAll(newPhotos);
                photoAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("saved_selected_pos", selectedAlbumPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The host is told before the grid is cleared and before the new album's photos are
            // requested.
            listener.onAlbumChanging();
        }
        photoAdapter.clear();
        Album albumInfo = albumAdapter.getItem(position);
        Bundle data = new Bundle();
        selectedAlbumPos = position;
        data.putString("extra_album_id", albumInfo.getId());
        // restartLoader, not initLoader, so any earlier photo query is dropped and the new album
        // id takes effect. For example, choosing position 2 stores 2 and loads that album's
        // photos.
        getLoaderManager().restartLoader(ThumbnailsQuery.PHOT_TOKEN, data, this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PhotoInfo item = photoAdapter.getItem(position);
        if (item != null && listener != null) {
            listener.onPhotoPicked(item);
            // Redraws the visible cells once the host has handled the pick.
            photoGrid.invalidateViews();
        }
    }

    /**
     * Loader ids; onCreateLoader and handleLoadResult both switch on them.
     */
    private interface ThumbnailsQuery {
        public static final int ALBUM_TOKEN = 1;
        public static final int PHOT_TOKEN = 2;
    }
}
