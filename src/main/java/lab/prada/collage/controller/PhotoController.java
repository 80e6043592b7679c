/*
 * Binds one ImageScrapModel to an AnimatedPhotoView. It loads the scrap's thumbnail and then its
 * original image, turns gestures into model changes and delayed listener callbacks, runs short
 * view animations, and steps GIF frames for export. Gestures pass through a Handler that queues
 * message 200 with a gesture code in arg1, so they reach the ScrapTouchListener after a short
 * delay and can still be dropped. Selection, the animating flag and gifDecoder are shared state:
 * the loads set gifDecoder, and advanceFrame, getFps and getDuration read it. Without a listener
 * no Handler exists, so gestures are not wired and auto-deselect never runs.
 */
package lab.prada.collage.controller;

import bolts.Task;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;
import com.koushikdutta.ion.gif.GifDecoder;
import com.koushikdutta.ion.gif.GifFrame;
import com.thuytrinh.multitouchlistener.MultiTouchListener;

import java.util.concurrent.atomic.AtomicBoolean;

import lab.prada.collage.R;
import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.util.BitmapUtils;
import lab.prada.collage.util.CommonUtils;
import lab.prada.collage.view.AnimatedPhotoView;
import lab.prada.collage.view.ScrapTouchListener;

public class PhotoController {

    /**
     * selected backs the change check in setSelected. animating stops flip, slideAndRun and
     * pulseAndRun from starting while one of them is still running.
     */
    private AtomicBoolean selected = new AtomicBoolean(false);
    private AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Export time at which the last GIF frame was shown. Together with currentFrameDelay it
     * decides in advanceFrame whether the next frame is due.
     */
    private long lastVideoTimeMs = 0;
    /**
     * Posted by scheduleAutoDeselect to run 6000 ms later. It clears the selection and announces
     * it with a disabled ControllerEvent posted to the client from ImageClientHolder.
     */
    private Runnable autoDeselect = new Runnable() {
        @Override
        public void run() {
            setSelected(false);
            ImageClientHolder.getClient().post(new ControllerEvent(PhotoController.this, false));
        }
    };

    protected final AnimatedPhotoView photoView;
    protected ImageScrapModel model;
    /**
     * Latest Ion load for this scrap, whether thumbnail or original. cancelPending cancels it.
     */
    private Future<ImageViewBitmapInfo> pendingLoad;
    private int currentFrameDelay = 0;
    /**
     * Set by the thumbnail step, possibly to null, and by the original load when that load decodes
     * a GIF. While it is null, advanceFrame does nothing and getFps and getDuration return -1.
     */
    private GifDecoder gifDecoder;

    public PhotoController(AnimatedPhotoView view, ImageScrapModel model, final ScrapTouchListener listener) {
        photoView = view;
        setModel(model);

        if(listener != null) {
            // Every gesture message uses what 200 and carries a code in arg1 that picks the
            // listener method. The send delay lets removeMessages(200) drop a message not yet
            // delivered, which double tap and deselection both rely on.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(listener != null && msg.what == 200) {
                        MotionEvent motionEvent = (MotionEvent) msg.obj;
                        // Senders in this class use these codes: single tap sends ACTION_MOVE (2),
                        // long press 3, drag 4 and double tap 10. Nothing here sends 5.
                        switch (msg.arg1) {
                            case 2: {
                                listener.onScrapTouchMove(PhotoController.this, motionEvent);
                                break;
                            }
                            case 3: {
                                listener.onScrapTouchDown(PhotoController.this, motionEvent);
                                break;
                            }
                            case 4: {
                                listener.onScrapReleased(PhotoController.this);
                                break;
                            }
                            case 5: {
                                listener.onScrapSelected(PhotoController.this);
                                break;
                            }
                            case 10: {
                                listener.onScrapTouchUp(PhotoController.this, motionEvent);
                                break;
                            }
                        }
                    }
                }
            };

            photoView.setOnTouchListener(new MultiTouchListener(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Drops any gesture message still queued, such as a pending long press, so
                        // only the touch-up reaches the listener.
                        if(handler != null) {
                            handler.removeMessages(200);
                            handler.sendMessageDelayed(handler.obtainMessage(200, 10, 10, e), 100);
                        }

                        return super.onDoubleTap(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if(handler != null) {
                            // Unlike the taps, this leaves earlier queued messages in place.
                            handler.sendMessageDelayed(handler.obtainMessage(200, 3, 3, e), 100);
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if(handler != null) {
                            handler.removeMessages(200);
                            // ACTION_MOVE serves as the code, so a confirmed single tap reaches
                            // onScrapTouchMove.
                            handler.sendMessageDelayed(handler.obtainMessage(200, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, e), 100);
                        }
                        return true;
                    }
                }, new MultiTouchListener.Callback() {
                    @Override
                    public void onDrag(float x, float y) {
                        if (handler != null) {
                            // Each drag callback queues its own release message 300 ms later, and
                            // this step never removes earlier ones.
                            handler.sendMessageDelayed(handler.obtainMessage(200, 4, 4), 300);
                        }

                        // x and y are taken as the frame's top-left corner, while the model stores
                        // its center. For example, a 200x100 frame dragged to (50, 20) is centered
                        // at (150, 70).
                        model.setCenter(x + model.getFrame().getWidth() / 2,
                                y + model.getFrame().getHeight() / 2);
                        photoView.refresh();
                    }

                    @Override
                    public void onScale(float distanceScalar) {
                        model.setScale(distanceScalar);
                        photoView.refresh();
                    }

                    @Override
                    public void onRotate(float rotation) {
                        model.setRotation(rotation);
                        photoView.refresh();
                    }
                }));
        }

    }

    /**
     * Assigned only in the constructor and only when a listener is given, so every use checks it
     * for null.
     */
    private Handler handler;

    /**
     * A null model is ignored and the current one is kept. A new model's image is reloaded when
     * the model has one.
     */
    public void setModel(final ImageScrapModel model) {
        if(model != null) {
            this.model = model;
            photoView.setModel(model);

            ImageScrapModel.ImageModel imd = this.model.getImage();

            if(imd != null) {
                loadImage(imd);
            }
        }
    }

    /** return true if state changed **/
    public boolean setSelected(boolean selected) {
        // Selecting paints the border and starts the 6000 ms auto-deselect. Deselecting cancels
        // that timer and any queued gesture messages, so a tap still pending at deselection never
        // fires.
        if(this.selected.get() == selected) {
            return false;
        }

        this.selected.set(selected);

        if(selected) {
            photoView.setBackgroundResource(R.drawable.bg_border);
            scheduleAutoDeselect();
        } else {
            if(handler != null) {
                handler.removeCallbacks(autoDeselect);
                handler.removeMessages(200);
            }

            photoView.setBackgroundDrawable(null);
        }

        return true;
    }

    /**
     * Restarts the countdown each time, so auto-deselect runs 6000 ms after the latest call. flip
     * and slideAndRun call it, keeping a scrap selected while it is being used.
     */
    public void scheduleAutoDeselect() {
        if(handler != null) {
            handler.removeCallbacks(autoDeselect);
            handler.postDelayed(autoDeselect, 6000);
        }
    }

    /**
     * Clears the view's model first, then cancels whichever load is current. An exception from
     * cancel is ignored and the reference is dropped either way.
     */
    public void cancelPending() {
        photoView.clearModel();

        if (pendingLoad != null) {
            try {
                pendingLoad.cancel();
            } catch (Throwable ignored) {

            }

            pendingLoad = null;
        }
    }

    /**
     * Ignored while another animation runs. The image view turns 180 degrees about its Y axis, and
     * the model's flipped flag toggles only in the end action, once the turn has finished.
     */
    public void flip() {
        if (!animating.get()) {
            animating.set(true);

            scheduleAutoDeselect();
            ViewCompat.animate(photoView.getImageView())
                    .rotationYBy(180f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            model.getTransform().setFlipped(!model.getTransform().isFlipped());
                            animating.set(false);
                        }
                    })
                    .start();
        }
    }

    /**
     * Moves the view 100 px down and back to its starting offset, then clears animating and runs
     * the runnable. A call made during another animation returns without running the runnable at
     * all.
     */
    public void slideAndRun(Runnable runnable) {
        if (!animating.get()) {
            animating.set(true);

            final float oriY = photoView.getTranslationY();

            scheduleAutoDeselect();
            ViewCompat.animate(photoView)
                    .translationY(oriY + 100f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            ViewCompat.animate(photoView)
                                    .translationY(oriY)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            animating.set(false);
                                            runnable.run();
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        }
    }

    /**
     * Grows the view to 110% of its current scale and back, then runs the runnable. Like
     * slideAndRun it does nothing while another animation runs, but unlike flip and slideAndRun it
     * does not restart the auto-deselect countdown.
     */
    public void pulseAndRun(Runnable runnable) {
        if (!animating.get()) {
            animating.set(true);

            final float oriScaleX = photoView.getScaleX();
            final float oriScaleY = photoView.getScaleY();

            ViewCompat.animate(photoView)
                    .scaleX(oriScaleX * 1.1f)
                    .scaleY(oriScaleY * 1.1f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            ViewCompat.animate(photoView)
                                    .scaleX(oriScaleX)
                                    .scaleY(oriScaleY)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            animating.set(false);
                                            runnable.run();
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        }
    }

    public View getView() {
        return photoView;
    }

    public ImageScrapModel getModel() {
        return model;
    }

    /**
     * Animates over 150 ms from the model's current rotation, read in radians and converted to
     * degrees, to angle. The two checks take the short way across 0: going from 270 to 0 runs 270
     * to 360, and going from 0 to 270 runs 360 to 270, a 90 degree turn instead of 270.
     */
    public void rotateTo(int angle) {
        float curAngle = (float)Math.toDegrees(this.getModel().getTransform().getRotation());
        if(angle == 270 && curAngle == 0) {
            curAngle = 360;
        }

        if(curAngle == 270 && angle == 0) {
            angle = 360;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(curAngle,angle).setDuration(150);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                model.setRotation(((float)valueAnimator.getAnimatedValue()));
                photoView.refresh();
            }
        });
        anim.start();
    }

    /**
     * The thumbnail loads first and its bitmap becomes the placeholder for the original, whose
     * load settles the returned task. Without a thumbnail URL the original loads at once with no
     * placeholder. Without an original URL the task fails immediately and nothing loads.
     */
    protected Task<Object> loadImage(final ImageScrapModel.ImageModel imageModel) {
        final String imageUrl = imageModel.getThumbnailUrl();
        final String pendingUrl = imageModel.getOriginalUrl();
        Task.TaskCompletionSource task = Task.create();

        if (!TextUtils.isEmpty(pendingUrl)) {
            final ImageView iv = photoView.getImageView();

            if (!TextUtils.isEmpty(imageUrl)) {
                // Stored so cancelPending can stop the thumbnail load. loadUrl later replaces it
                // with the original's future.
                pendingLoad = Ion.with(iv)
                        .load(imageUrl)
                        .withBitmapInfo();
                pendingLoad.setCallback(new FutureCallback<ImageViewBitmapInfo>() {
                    @Override
                    public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                        onImageLoaded(e, result);
                    }

                    public void onImageLoaded(Exception e, ImageViewBitmapInfo result) {
                        if (e == null && result != null) {
                            if (getContext() == null || model == null
                                    || photoView == null) {
                                // it could be dead by now
                                return;
                            }

                            BitmapDrawable placeholderBitmap = null;

                            if (result.getBitmapInfo() != null) {
                                gifDecoder = result.getBitmapInfo().gifDecoder;

                                // A GIF thumbnail gives the frame its decoded size until the
                                // original's decoder replaces it; a still or failed one has none.
                                if (gifDecoder != null) {
                                    model.getFrame().setSize(
                                            new float[]{gifDecoder.getWidth(), gifDecoder.getHeight()});
                                    photoView.refresh();
                                }

                                if (result.getBitmapInfo().bitmap != null) {
                                    // set default image for original one
                                    placeholderBitmap =
                                            new BitmapDrawable(getContext().getResources(),
                                                    result.getBitmapInfo().bitmap);
                                }
                            }

                            // The original still loads when the thumbnail produced no bitmap, just
                            // without a placeholder.
                            loadUrl(pendingUrl, placeholderBitmap, task);
                        } else {
                            // Only a cancelled load gets here: a failed thumbnail arrives above,
                            // its error inside the result, and the original still loads.
                            ErrorLogger.log(e);
                        }
                    }
                });
            } else {
                // Clears a decoder left from an earlier load. The original's callback sets it
                // again if that file is a GIF.
                gifDecoder = null;
                loadUrl(pendingUrl, null, task);
            }
        } else {
            task.setError(new IllegalArgumentException(
                    "originalUrl should not be null"));
        }

        return task.getTask();
    }

    private Context getContext() {
        return photoView.getContext();
    }

    /**
     * Loads the original into the image view and settles task from the result: an exception fails
     * it, and any other result completes it with null.
     */
    private void loadUrl(String url, Drawable placeholder, final Task.TaskCompletionSource task) {
        Future future;
        // GIF URLs load with smartSize and no transform, while other images may be turned to
        // portrait.
        if (CommonUtils.isGifUrl(url)) {
            future = Ion.with(photoView.getImageView())
                    .placeholder(placeholder)
                    .smartSize(true)
                    .load(url)
                    .withBitmapInfo();
        } else {
            future = Ion.with(photoView.getImageView())
                    .placeholder(placeholder)
                    .transform(new Transform() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // Only landscape bitmaps turn, and only when the model asks for it. A
                            // 1600x1200 source becomes 1200x1600, while a 1200x1600 source is
                            // returned unchanged.
                            if (model.shouldRotateToPortrait() && source.getWidth() > source.getHeight()) {
                                return BitmapUtils.rotate(source, 90);
                            } else {
                                return source;
                            }
                        }

                        @Override
                        public String key() {
                            // Ion keys transformed bitmaps in its cache by this string, so results
                            // for the two shouldRotateToPortrait values are kept apart.
                            return "r" + model.shouldRotateToPortrait();
                        }
                    })
                    .load(url)
                    .withBitmapInfo();
        }

        future.setCallback(new FutureCallback<ImageViewBitmapInfo>() {
            @Override
            public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                onImageLoaded(e, result);
            }

            public void onImageLoaded(Exception e, ImageViewBitmapInfo result) {
                if (e != null) {
                    e.printStackTrace();
                    task.setError(e);
                } else {
                    // A non-GIF original leaves gifDecoder and the frame size as they were.
                    if(result.getBitmapInfo() != null &&
                            result.getBitmapInfo().gifDecoder != null) {
                        gifDecoder = result.getBitmapInfo().gifDecoder;

                        if(model != null) {
                            model.getFrame().setSize(
                                    new float[]{gifDecoder.getWidth(), gifDecoder.getHeight()});
                            photoView.refresh();
                        }
                    }

                    task.setResult(null);
                }
            }
        });
        // Replaces the thumbnail future, so cancelPending now targets the original's load.
        pendingLoad = future;
    }

    /**
     * Resetting both timing fields makes the next advanceFrame show a frame at once, since a delay
     * of 0 never exceeds any non-negative gap.
     */
    public void refresh(boolean reloadImage) {
        if (reloadImage && model != null && model.getImage() != null) {
            loadImage(model.getImage());
        }

        currentFrameDelay = 0;
        lastVideoTimeMs = 0;
    }

    /**
     * videoTimeMs is the export timeline. Time 0 rewinds the GIF and its timing, so a second pass
     * starts again on the first frame. A new frame is shown once the time since the last shown
     * frame reaches that frame's delay. With the last frame shown at 200 ms and a 100 ms delay,
     * 250 changes nothing and 300 advances.
     */
    public void advanceFrame(long videoTimeMs) {
        if(gifDecoder != null) {

            if(videoTimeMs == 0) {
                gifDecoder.restart();
                currentFrameDelay = 0;
                lastVideoTimeMs = 0;
            }

            if (currentFrameDelay <= videoTimeMs - lastVideoTimeMs) {
                gifDecoder.nextFrame();

                GifFrame currentFrame = gifDecoder.getLastFrame();
                currentFrameDelay = currentFrame.delay;
                lastVideoTimeMs = videoTimeMs;

                photoView.getImageView().setImageBitmap(currentFrame.image);
            }

            if (gifDecoder.getStatus() == -1) {
                gifDecoder.restart();
            }
        }
    }

    /**
     * Derived from the last decoded frame's delay alone: a 40 ms delay gives 1000 / 40 = 25.
     * Returns -1 when there is no decoder, no frame yet, or a delay of 0 or less.
     */
    public int getFps() {
        if(gifDecoder != null) {
            GifFrame frame = gifDecoder.getLastFrame();
            if(frame != null && frame.delay > 0) {
                return (int) ((float) 1000 / (float) frame.delay);
            }
        }

        return -1;
    }

    public boolean hasGifDecoder() {
        return gifDecoder != null;
    }

    /**
     * Counts every frame and multiplies by the last frame's delay, raised to at least 100 ms. For
     * example, 20 frames at 40 ms give 20 × 100 / 1000 = 2.0 s. Returns -1 when there is no
     * decoder.
     */
    public float getDuration() {
        if (gifDecoder != null) {
            int delay = Math.max(gifDecoder.getLastFrame().delay, 100);

            return (float) (countFrames(gifDecoder) * delay) / 1000;
        } else {
            return -1;
        }
    }

    /** GifDecoder keeps no frame count: a decoder of its own over the same bytes reads them all. */
    private static int countFrames(GifDecoder decoder) {
        // duplicate shares the bytes but keeps its own position, so counting does not move the
        // buffer of the decoder in use.
        GifDecoder counter = new GifDecoder(decoder.getByteBuffer().duplicate());
        int frames = 0;
        while (counter.nextFrame() != null) {
            frames++;
        }
        return frames;
    }

    /**
     * Same test as hasGifDecoder.
     */
    public boolean isAnimated() {
        return gifDecoder != null;
    }
}
