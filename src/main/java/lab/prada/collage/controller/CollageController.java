/*
 * Keeps the ordered list of photo scraps and the background presenter for one collage view, and
 * turns touch events, saved state and JSON metadata into changes to that list. List order is the
 * stacking order: index 0 is the back and the last entry is the front, and updateScrapIndices
 * writes each position into the scrap model's z-index. As the frame source for MediaExporter it
 * moves every scrap and the background to a shared time and snapshots the view, so both share
 * exports render their frames through this class. Export work runs on a background task, and its
 * continuation reloads the scraps on the UI thread whether the export succeeds or fails.
 */
package lab.prada.collage.controller;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.cardinalblue.android.piccollage.model.gson.BaseScrapModel;
import com.cardinalblue.android.piccollage.model.gson.CollageStructModel;
import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;
import com.cardinalblue.android.piccollage.model.gson.TagModel;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import lab.prada.collage.R;
import lab.prada.collage.analytics.Analytics;
import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.model.CollageMetadata;
import lab.prada.collage.util.BitmapUtils;
import lab.prada.collage.util.CommonUtils;
import lab.prada.collage.view.AnimatedPhotoView;
import lab.prada.collage.view.PhotoProtoView;
import lab.prada.collage.view.ScrapTouchListener;
import lab.prada.collage.view.ScrapViewFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageController implements
        MediaExporter.FrameSource,
        ScrapTouchListener {

    /**
     * The view that hosts every scrap view; its current size goes into the saved struct and into
     * the export thumbnail size.
     */
    private final PhotoProtoView photoView;
    /**
     * Stacking order: index 0 is at the back and the last entry at the front. updateScrapIndices
     * keeps each model's z-index equal to its position plus one.
     */
    private List<PhotoController> scraps = new ArrayList<>();
    /**
     * Held apart from scraps, so scrap counts, z-ordering, removal and clearAll never touch it.
     */
    private AnimatedPhotoPresenter background;

    public CollageController(PhotoProtoView container) {
        photoView = container;

        AnimatedPhotoView bgView = (AnimatedPhotoView) photoView.findViewById(R.id.preview_image_view);
        // Starts with an empty source URL and the background flag set; restoreFromStruct can later
        // swap in a saved background model.
        ImageScrapModel backgroundScrapModel = ImageScrapModel.create(container.getContext(), "", 0);
        backgroundScrapModel.setBackground(true);
        background = new AnimatedPhotoPresenter(bgView, backgroundScrapModel);
    }

    public void loadMetadata(String json) {
        // Null or empty input leaves the collage unchanged.
        if (TextUtils.isEmpty(json)) return;

        com.google.gson.Gson gson = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5);
        try {
            CollageMetadata collageMetadata = gson.fromJson(json, CollageMetadata.class);

            // Every restored scrap gets a TagModel.create(true) tag before it is added.
            for (BaseScrapModel scrap : collageMetadata.structure.getScraps()) {
                scrap.getTags().add(TagModel.create(true));
            }

            restoreFromStruct(collageMetadata.structure);
        } catch (Throwable jme) {
            // Any Throwable from parsing, from a missing structure or from the restore itself is
            // logged, and the same text is retried as a plain object with a source_urls array.
            ErrorLogger.log(new JSONException(jme.getMessage() + " json : " + json));
            try {
                loadFromSourceUrls(json);
            } catch (JSONException e1) {
                ErrorLogger.log(e1);
            }
        }
    }

    /**
     * Expects an object whose source_urls array holds image URLs, and makes each one a new image
     * scrap with the same tag that loadMetadata adds. A bad entry throws JSONException after the
     * earlier entries have already been added.
     */
    private void loadFromSourceUrls(String json) throws JSONException {
        if (!TextUtils.isEmpty(json)) {
            JSONArray urls = new JSONObject(json).getJSONArray("source_urls");
            for (int i = 0; i < urls.length(); i++) {
                PhotoController sc = addScrap(ImageScrapModel.create(photoView.getContext(), urls.getString(i), 0));
                if (sc != null)
                    sc.getModel().getTags().add(TagModel.create(true));
            }
        }
    }

    public PhotoController addScrap(ImageScrapModel model) throws IllegalStateException {
        // TODO: make 30 constant
        if (scraps.size() > 30) {
            // The count is checked before the new scrap is added, so the throw happens only when
            // more than 30 scraps are already held.
            throw new IllegalStateException("scraps number should not over 30");
        }

        // The controller is appended to the end of the list, the front of the stacking order, and
        // is constructed with a reference to this controller.
        AnimatedPhotoView p = (AnimatedPhotoView) ScrapViewFactory.createScrap(0, photoView.getContext());
        PhotoController sc = new PhotoController(p, model, this);
        scraps.add(sc);
        photoView.attachPhoto(p);

        return sc;
    }

    /**
     * reloadImages is false when an export prepares its frames and true when an export finishes.
     */
    public void reloadScraps(boolean reloadImages) {
        for (PhotoController photoController : scraps) {
            photoController.refresh(reloadImages);
        }

        background.refresh(reloadImages);
    }

    /**
     * Moves every scrap and the background to the same time in milliseconds, so one snapshot shows
     * a consistent frame.
     */
    private void seekScraps(long frameTiming) {
        for (PhotoController photoController : scraps) {
            photoController.advanceFrame(frameTiming);
        }

        background.advanceFrame(frameTiming);
    }

    /**
     * Source URLs list only the scraps, in stacking order, while the structure also carries the
     * background once it has a path.
     */
    private CollageMetadata buildMetadata(int rotation) throws JSONException {
        CollageMetadata collage = new CollageMetadata();
        collage.version = "2";
        collage.clientType = "android";
        collage.sourceUrls.addAll(collectSourceUrls());
        collage.structure = buildScrapStruct(rotation, true);

        return collage;
    }

    private List<String> collectSourceUrls() {
        List<String> urls = new ArrayList<>();
        for (PhotoController sc : scraps) {
            urls.add(sc.getModel().getImage().getSourceUrl());
        }
        return urls;
    }

    private CollageStructModel buildScrapStruct(int rotation, boolean appendBg) {
        CollageStructModel struct = new CollageStructModel();
        // Records the view's current size; restoreFromStruct compares it with the size at restore
        // time to rescale positions.
        struct.setHeight(photoView.getHeight());
        struct.setWidth(photoView.getWidth());

        for (PhotoController sc : scraps) {
            try {
                // A scrap whose copy throws JSONException is left out of the struct.
                struct.getScraps().add(sc.getModel().copyWithOrientation(rotation));
            } catch (JSONException e) {
            }
        }

        // The background model itself is added, not a copy, and only when it has a path and
        // appendBg is true.
        if (!background.hasNoPath() && appendBg) {
            struct.getScraps().add(background.getModel());
        }
        return struct;
    }

    public boolean removeScrap(PhotoController p) {
        if (p != null) {
            // Pending work is cancelled before the scrap leaves the list and its view is detached.
            p.cancelPending();
            scraps.remove(p);
            photoView.detachPhoto(p.getView());

            return true;
        }
        return false;
    }

    /**
     * Deselects every scrap and returns true if any setSelected call reported a change.
     */
    public boolean refreshScraps() {
        boolean isChanged = false;

        for (PhotoController sc : scraps) {
            if (sc.setSelected(false)) {
                isChanged = true;
            }
        }
        return isChanged;
    }

    public void setOrientation(int orientation) {
        for (PhotoController p : scraps) {
            p.rotateTo(orientation);
        }
    }

    public boolean hasContent() {
        // Any scrap, or an animated background, means the output is an animation; otherwise the
        // share methods save the background alone as a JPEG.
        return scraps.size() > 0 || background.isAnimated();
    }

    public void removeInvalidScraps() {
        // Removing through the iterator keeps the loop valid while entries drop out.
        Iterator<PhotoController> iterator = scraps.iterator();
        while (iterator.hasNext()) {
            PhotoController sc = iterator.next();

            // Scraps still lacking a GIF decoder are dropped; allReady uses the same test.
            if (!sc.hasGifDecoder()) {
                sc.cancelPending();
                iterator.remove();
                photoView.detachPhoto(sc.getView());
            }
        }
    }

    private int computeFps() {
        // When the background's source URL is a GIF, fps is fixed at 10 and scrap rates are
        // ignored; otherwise the rate of every scrap goes to CommonUtils.getClampedFps.
        boolean deterministic = CommonUtils.isGifUrl(background.getModel().getImage().getSourceUrl());
        final List<Integer> fpsArr = new ArrayList<Integer>();

        int fps;
        if (deterministic) {
            fps = 10;
        } else {
            for (PhotoController sc : scraps) {
                int frameRate = sc.getFps();
                fpsArr.add(frameRate);
            }

            fps = CommonUtils.getClampedFps(fpsArr);
        }
        return fps;
    }

    private float computeDuration() {
        float duration = 0f;
        // Takes the longest positive scrap duration. Items of 1.2 and 4.0 give 4.0, which is
        // clamped to 3.0; with no scraps, or only non-positive durations, the result is 0.5.
        for (PhotoController sc : scraps) {
            float itemDuration = sc.getDuration();

            if (itemDuration > 0 && itemDuration > duration) {
                duration = itemDuration;
            }
        }

        // duration should be >= 0.5 && <= 3.0
        return Math.min(Math.max(duration, 0.5f), 3.0f);
    }

    public AnimatedPhotoPresenter getBackground() {
        return background;
    }

    /**
     * Returns true for an empty list.
     */
    public boolean allReady() {
        for (PhotoController photoController : scraps) {
            if (!photoController.hasGifDecoder()) {
                return false;
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // ScrapTouchListener handlers
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onScrapTouchDown(PhotoController sc, MotionEvent e) {
        // Moving the scrap to index 0 sends it to the back; the indices are renumbered and its
        // view is moved to the back to match.
        scraps.remove(sc);
        scraps.add(0, sc);
        updateScrapIndices();
        photoView.addPhotoAtBack(sc.getView());

        ImageClientHolder.getClient().post(new ControllerEvent(sc, true, ControllerEvent.GestureType.LongPress));
    }

    @Override
    public void onScrapSelected(PhotoController sc) {
        // Selecting a scrap removes it and its view from the collage, then posts an event with
        // false.
        removeScrap(sc);

        ImageClientHolder.getClient().post(new ControllerEvent(sc, false));
    }

    @Override
    public void onScrapReleased(PhotoController sc) {
        setSelectedScrap(sc);
        ImageClientHolder.getClient().post(new ControllerEvent(sc, true));
    }

    /**
     * Only the scrap equal to sc stays selected; null or a scrap not in the list deselects all of
     * them.
     */
    private void setSelectedScrap(PhotoController sc) {
        for (PhotoController scrap : scraps) {
            scrap.setSelected(scrap.equals(sc));
        }
    }

    @Override
    public void onScrapTouchMove(final PhotoController sc, MotionEvent e) {
        // The view is captured now, so the deferred runnable moves this same view.
        final View view = sc.getView();
        setSelectedScrap(sc);

        ImageClientHolder.getClient().post(new ControllerEvent(sc, true, ControllerEvent.GestureType.Tap));

        if (sc != null) {
            // After the pulse, the scrap moves to the end of the list, which is the front, and its
            // view moves to the front. Removing before adding keeps it from being listed twice.
            sc.pulseAndRun(new Runnable() {
                @Override
                public void run() {
                    scraps.remove(sc);
                    scraps.add(sc);
                    updateScrapIndices();
                    if (photoView != null) {
                        photoView.addPhotoAtFront(view);
                    }
                }
            });
        }
    }

    private void updateScrapIndices() {
        for (PhotoController photoController : scraps) {
            // Z-index is position plus one: the list [a, b, c] gives a 1, b 2 and c 3.
            photoController.getModel().setZIndex(scraps.indexOf(photoController) + 1);
        }
    }

    @Override
    public void onScrapTouchUp(PhotoController sc, MotionEvent e) {
        setSelectedScrap(sc);
        ImageClientHolder.getClient().post(new ControllerEvent(sc, true, ControllerEvent.GestureType.DoubleTap));
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Sharing handlers
    //
    ///////////////////////////////////////////////////////////////////////////

    private Context getContext() {
        return photoView.getContext();
    }

    /**
     * No output file is set here; export creates one for the chosen format.
     */
    private MediaExporter createExporter(int rotation) throws ExportErrors.ExportException, InterruptedException {
        Point size = CommonUtils.computeThumbnailSize(photoView);

        return new MediaExporter()
                .setRotation(rotation)
                .setFrameSource(this)
                .setWidth(size.x)
                .setHeight(size.y)
                .setFps(computeFps())
                .setDuration(computeDuration());
    }

    public Task<ShareToMessengerParams> shareToMessenger(final int rotation) {
        // Deselects all scraps before any frame is captured.
        refreshScraps();

        // Read on the calling thread before the background task starts.
        final String uri = background.getModel().getImage().getSourceUrl();
        Analytics.logShare(getContext(), CommonUtils.isGifUrl(uri) ? "burst photo" : "photo", CommonUtils.getOrientationName(rotation));

        return Task.callInBackground(new Callable<ShareToMessengerParams>() {
            @Override
            public ShareToMessengerParams call() throws Exception {
                File outputFile;
                if (hasContent()) {
                    // Animated content goes out as a GIF; otherwise the background image is
                    // rotated and saved as a JPEG.
                    outputFile = createExporter(rotation).export(MediaExporter.ExportFormat.GIF);
                } else {
                    // background.getUrl is burst photo or normal photo
                    if (TextUtils.isEmpty(uri)) {
                        ErrorLogger.log(new Exception("mPhotoUri should not be null in this case"));
                    }

                    outputFile = CommonUtils.createVideoFile("jpg");
                    BitmapUtils.saveRotatedBitmap(getContext(), Uri.parse(uri), outputFile, rotation);
                }

                // Registers the new file with the media scanner so it appears among the device's
                // media.
                MediaScannerConnection.scanFile(getContext(),
                        new String[]{outputFile.toString()},
                        null,
                        null);

                CollageMetadata collage = buildMetadata(rotation);

                // Included and excluded are logged per image scrap, the background among them,
                // because buildMetadata passes true for appendBg.
                for (BaseScrapModel scrapModel : collage.structure.getScraps()) {
                    if (scrapModel instanceof ImageScrapModel) {
                        ImageScrapModel image = (ImageScrapModel) scrapModel;

                        String type = image.getId();
                        String url = image.getImage().getSourceUrl();

                        if (scrapModel.isIncluded()) {
                            Analytics.logScrapIncluded(getContext(), url, type);
                        } else {
                            Analytics.logScrapExcluded(getContext(), url, type);
                        }
                    }
                }

                // The shared metadata is the V5 JSON of the same collage that the analytics loop
                // walked.
                return ShareToMessengerParams.newBuilder(Uri.fromFile(outputFile), "image/*")
                        .setMetaData(CollageStructModel.createGson(CollageStructModel.JsonVersion.V5).toJson(collage))
                        .build();
            }
        }).continueWith(new Continuation<ShareToMessengerParams, ShareToMessengerParams>() {
            @Override
            public ShareToMessengerParams then(Task<ShareToMessengerParams> task) throws Exception {
                // Runs on the UI thread after either success or failure, so scraps are reloaded
                // before any error is rethrown.
                reloadScraps(true);

                if (task.isFaulted()) {
                    throw task.getError();
                }

                return task.getResult();
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * contentType and caption are output parameters filled in during the export, for a video or a
     * JPEG. An option of 1 asks for a square video.
     */
    public Task<Uri> exportForInstagram(final int rotation, final Capture<String> contentType, final Capture<String> caption, final int option) {
        final String uri = getBackground().getModel().getImage().getSourceUrl();

        return Task.callInBackground(new Callable<File>() {
            @Override
            public File call() throws Exception {
                File outputFile;

                if (hasContent()) {
                    contentType.set("video/*");
                    caption.set(getMessage());

                    Bitmap watermark = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.im_watermark);
                    // Duration is fixed at 3.0 seconds here, replacing the value from
                    // computeDuration, and the watermark bitmap is passed along.
                    outputFile = createExporter(rotation).setDuration(3.0f)
                            .setWatermark(watermark)
                            .setSquare(option == 1)
                            .export(MediaExporter.ExportFormat.VIDEO);

                } else {
                    // background.getUrl is burst photo or normal photo
                    if (TextUtils.isEmpty(uri)) {
                        ErrorLogger.log(new Exception("mPhotoUri should not be null in this case"));
                    }

                    outputFile = CommonUtils.createVideoFile("jpg");

                    contentType.set("image/jpg");
                    caption.set(getContext().getString(R.string.instagran_image_caption));

                    BitmapUtils.saveRotatedBitmap(getContext(), Uri.parse(uri), outputFile, rotation);
                }

                return outputFile;
            }

            private String getMessage() {
                return getContext().getString(R.string.instagran_video_caption);
            }
        }).continueWith(new Continuation<File, Uri>() {
            @Override
            public Uri then(Task<File> task) throws Exception {
                reloadScraps(true);

                if (task.isFaulted()) {
                    throw task.getError();
                }

                // The file is returned as a file URI; a fault is rethrown only after the reload.
                return Uri.fromFile(task.getResult());
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Left empty: this source does nothing at the start of an export.
     */
    @Override
    public void beginExport() {
    }

    /**
     * Left empty: this source does nothing at the end of an export, including a failed one.
     */
    @Override
    public void endExport() {
    }

    @Override
    public void prepareFrames() {
        // GifExporter calls this between its palette pass and its full-size pass; the scraps
        // refresh without reloading their images.
        reloadScraps(false);
    }

    @Override
    public void seekTo(long mill) {
        seekScraps(mill);
        // Invalidates the view so it redraws at the new time before drawFrame captures it.
        photoView.invalidate();
    }

    @Override
    public Bitmap drawFrame(int targetWidth, int targetHeight) {
        // The drawing cache is on only for this capture and is turned off in finally, which also
        // runs when scaling throws.
        photoView.setDrawingCacheEnabled(true);

        try {
            return Bitmap.createScaledBitmap(photoView.getDrawingCache(), targetWidth, targetHeight, true);
        } finally {
            photoView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Saved state always uses rotation 0, with true passed as appendBg.
     */
    public String serializeScraps() {
        return CollageStructModel.createGson(CollageStructModel.JsonVersion.V5)
                .toJson(buildScrapStruct(0, true));
    }

    public void saveState(Bundle bundle) {
        // The key must match the one that restoreState reads.
        bundle.putString("scraps_json", serializeScraps());
    }

    private void restoreFromStruct(CollageStructModel struct) {
        if (struct == null) {
            throw new IllegalArgumentException("struct should not be null");
        }

        int sw = struct.getWidth();
        int sh = struct.getHeight();

        // Sorting by z-index in ascending order makes addScrap append from back to front, which
        // rebuilds the saved stacking order.
        Collections.sort(struct.getScraps(), new Comparator<BaseScrapModel>() {
            @Override
            public int compare(BaseScrapModel lhs, BaseScrapModel rhs) {
                return compareIndex(lhs, rhs);
            }

            public int compareIndex(BaseScrapModel lhs, BaseScrapModel rhs) {
                return lhs.getZIndex() - rhs.getZIndex();
            }
        });

        // Rescaling happens only when the saved size is positive and differs from the view's size.
        boolean shouldAdjust = needsAdjust(sw, sh);

        // One uniform scale, the smaller of the two ratios: a saved 400 by 800 in a view of 800 by
        // 1200 gives 2.0 and 1.5, so 1.5. With a saved size of 0 this is infinite or NaN, but it
        // goes unused because shouldAdjust is then false.
        float scale = Math.min((float) photoView.getWidth() / sw, (float) photoView.getHeight() / sh);

        for (BaseScrapModel scrap : struct.getScraps()) {
            if (shouldAdjust) {
                // Positions scale per axis: in that example (100, 200) becomes (200, 300), while a
                // transform scale of 1.0 becomes 1.5.
                scrap.getPosition().setPoint(new float[]{
                        scrap.getPosition().getX() / sw * photoView.getWidth(),
                        scrap.getPosition().getY() / sh * photoView.getHeight()
                });

                scrap.getTransform().setScale(scrap.getTransform().getScale() * scale);
            }

            // Only image scraps are restored. The background scrap replaces the background model,
            // and the others go through addScrap, which can throw once past its limit.
            if (scrap instanceof ImageScrapModel) {
                ImageScrapModel imageScrap = (ImageScrapModel) scrap;
                if (imageScrap.isBackground()) {
                    background.setModel(imageScrap);
                } else {
                    addScrap(imageScrap);
                }
            }
        }
    }

    private boolean needsAdjust(int sw, int sh) {
        return sw > 0 && sh > 0 && (sw != photoView.getWidth() || sh != photoView.getHeight());
    }

    public void restoreState(Bundle bundle) {
        String json = bundle.getString("scraps_json");
        // A missing key gives a null string, Gson returns null for it, and restoreFromStruct then
        // throws IllegalArgumentException.
        CollageStructModel struct = CollageStructModel.createGson(CollageStructModel.JsonVersion.V5).fromJson(json, CollageStructModel.class);

        restoreFromStruct(struct);
        photoView.requestLayout();
    }

    /**
     * Clears the scraps and their views but leaves the background presenter as it is.
     */
    public void clearAll() {
        for (PhotoController sc : scraps) {
            sc.cancelPending();
        }

        scraps.clear();
        photoView.clearPhotos();
    }
}
