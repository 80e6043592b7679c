/*
 * Runs a camera collage screen. A live preview's newest frame can be captured as a single JPEG or
 * a five-frame GIF and loaded as the collage background. GIF scraps come from a picker and are
 * edited through a context menu and an undo layer, and the result is exported, saved or sent
 * through Messenger. Phase-dependent behavior goes to one of three CaptureState objects (PREVIEW,
 * PROGRESSING, SHARE), swapped through setState so the old state's exit runs before the new
 * state's enter. The states share the activity's fields, chiefly rotation, captureOrientation,
 * lastFrame and selectedScrap, and capture, export and sharing run as Bolts task chains that
 * return to the UI thread to touch views.
 */
package lab.prada.collage;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.cardinalblue.android.info.ui.InfoFragment;
import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;
import com.commonsware.cwac.camera.CameraView;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.orientationmanager.OrientationManager;
import com.parse.ConfigCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.prada.collage.analytics.Analytics;
import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.controller.AnimatedPhotoPresenter;
import lab.prada.collage.controller.CollageController;
import lab.prada.collage.controller.ControllerEvent;
import lab.prada.collage.controller.ImageClientHolder;
import lab.prada.collage.controller.PhotoController;
import lab.prada.collage.controller.ScrapContextMenu;
import lab.prada.collage.controller.UndoLayer;
import lab.prada.collage.model.GifhyImage;
import lab.prada.collage.model.memento.BaseMemento;
import lab.prada.collage.model.memento.IMemento;
import lab.prada.collage.util.BitmapUtils;
import lab.prada.collage.util.CameraGifRecorder;
import lab.prada.collage.util.CommonUtils;
import lab.prada.collage.util.FeedbackUtils;
import lab.prada.collage.util.RotationUtils;
import lab.prada.collage.view.ConfirmDialogFragment;
import lab.prada.collage.view.PhotoProtoView;
import lab.prada.collage.view.PickerDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as camera host provider, preview-frame sink, click listener, orientation listener,
 * context-menu listener and share-picker listener, so each of those callbacks lands in a method of
 * this class.
 */
public class CamiActivity extends BaseActivity implements Camera.PreviewCallback, View.OnClickListener, OrientationManager.Listener, com.commonsware.cwac.camera.CameraHostProvider, ScrapContextMenu.ContextMenuListener, PickerDialogFragment.OnItemPickListener {

    /**
     * Sentinel meaning no orientation has been applied yet. rotation starts here, so the first
     * reading that differs from -1 makes rotateUi rotate. onRestoreInstanceState falls back to it
     * when nothing was saved.
     */
    public static int UNSET_ROTATION = -1;
    private CameraView cameraView;
    private OrientationManager orientationManager;
    private ToggleButton burstToggle;
    private ViewSwitcher footSwitcher;
    private ScrapContextMenu scrapMenu;
    private UndoLayer undoLayer;
    private PhotoProtoView photoView;
    private MediaPlayer shutterSound;
    private PhotoController selectedScrap;
    private CollageController collageController;
    /**
     * Gates rotateUi. It is true while a rotation pass runs and for 150 ms afterwards, and
     * orientation readings that arrive in that window are dropped. It is separate from the busy
     * flags inside ShareState and PreviewState.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    private Random random = new Random();
    /**
     * Picker state sent to GifsPickerActivity with each request. It is replaced by whatever that
     * activity returns under key_memento, even when the result is not RESULT_OK.
     */
    private IMemento memento = new BaseMemento();
    private int rotation = UNSET_ROTATION;
    private View focusRect;
    /**
     * Newest preview buffer from onPreviewFrame. A single shot converts it in the background, each
     * burst frame clones it, and switching cameras sets it back to null.
     */
    private byte[] lastFrame;
    private CameraController cameraController;
    /**
     * Current phase. It is null only until the first setState in onCreate.
     */
    private CaptureState captureState;
    /**
     * Orientation of the current background, taken from the device reading at capture, from EXIF
     * for a picked photo, or from the transform of an undone background. Export, Messenger sharing
     * and SHARE-state scraps use it, and ShareState.exit resets it to 0.
     */
    private int captureOrientation;
    private Handler uiHandler;
    /**
     * True when opened with ACTION_PICK. It makes Messenger sharing finish as a reply and hides
     * the back-to-template button in PREVIEW.
     */
    private boolean isReply = false;

    @Override
    public com.commonsware.cwac.camera.CameraHost getCameraHost() {
        // Returns the lazily created controller, so the camera view and the rest of the activity
        // share one host instance.
        return getCameraController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cami);

        View btnTakePhoto = findViewById(R.id.btn_take_photo);
        // The gesture detector fires the shutter only on a completed single tap, not on a press or
        // drag. The burst toggle decides between a GIF burst and a single frame.
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (burstToggle.isChecked()) {
                    Analytics.trackBurstShot(CamiActivity.this, CommonUtils.getOrientationName(rotation),
                            getCameraController().useFrontFacingCamera() ? "front" : "back");
                    captureState.takePhoto(true);
                } else {
                    Analytics.trackSingleShot(CamiActivity.this, CommonUtils.getOrientationName(rotation),
                            getCameraController().useFrontFacingCamera() ? "front" : "back");
                    try {
                        // A single shot that throws synchronously is logged and shown as a toast
                        // instead of escaping the touch handler.
                        captureState.takePhoto(false);
                    } catch (Throwable t) {
                        ErrorLogger.logException(t);
                        Toast.makeText(CamiActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        btnTakePhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector and is consumed, so the detector sees the full
                // down and up sequence it needs to recognise a tap.
                gd.onTouchEvent(event);
                return true;
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_add_pic).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.btn_share_to_facebook).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_info).setOnClickListener(this);
        findViewById(R.id.btn_select_photo).setOnClickListener(this);
        findViewById(R.id.btn_swtich_camera).setOnClickListener(this);
        findViewById(R.id.btn_back_template).setOnClickListener(this);

        focusRect = findViewById(R.id.focus_rect);
        focusRect.setVisibility(View.INVISIBLE);
        footSwitcher = (ViewSwitcher) findViewById(R.id.foot);

        scrapMenu = new ScrapContextMenu(findViewById(R.id.context_menu));
        scrapMenu.setListener(this);

        ProgressWheel wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        wheel.setCenterBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.im_fb_messenger));

        cameraView = (CameraView) findViewById(R.id.preview);
        cameraView.setPreviewCallback(this);
        burstToggle = (ToggleButton) findViewById(R.id.toggle_burst_mode);
        // Burst mode is the default on each creation.
        burstToggle.setChecked(true);

        photoView = (PhotoProtoView) findViewById(R.id.frame);
        collageController = new CollageController(photoView);
        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is examined. With scraps present, a background tap closes the
                // context menu, which also clears the selection. On an empty collage the tap goes
                // to the current state, which in PREVIEW focuses the camera.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (collageController.hasContent()) {
                        setContextMenuVisible(false, "tap background");
                        return true;
                    } else {
                        return captureState.handleTouch(event);
                    }
                }
                return false;
            }
        });
        // The undo button view is the UndoLayer itself. Its mode switches between UNDO and TRASH
        // as scraps are selected and deselected.
        undoLayer = (UndoLayer) findViewById(R.id.btn_undo);

        ParseAnalytics.trackAppOpened(getIntent());
        shutterSound = MediaPlayer.create(this, R.raw.camera);
        orientationManager = new OrientationManager(this);
        Handler handler = new Handler();
        // Orientation readings are posted through a handler created on the UI thread, so
        // onOrientationChanged can touch views directly.
        orientationManager.setListener(handler, this);

        final Intent intent = getIntent();
        // Template or reply metadata is loaded only on a fresh start, because after recreation
        // onRestoreInstanceState rebuilds the collage. Loading is posted so it runs after onCreate
        // returns.
        if (savedInstanceState == null) {
            final MessengerThreadParams params;
            // ACTION_PICK marks an open from a Messenger reply. The thread parameters' metadata
            // seeds the collage, and isReply changes how sharing ends.
            if (Intent.ACTION_PICK.equals(intent.getAction())) {
                Analytics.trackMessengerReplyOpened(this);
                params = MessengerUtils.getMessengerThreadParamsForIntent(intent);
                isReply = true;
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        collageController.loadMetadata(params.metadata);
                    }
                });
            } else if (intent.hasExtra("key_template_struct")) {
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        collageController.loadMetadata(intent.getStringExtra("key_template_struct"));
                    }
                });
            }
        }

        // This first call enters PREVIEW because captureState is still null, and stateIndex(null)
        // is -1, which differs from PREVIEW's 0.
        setState(createState(StateType.PREVIEW));
        final SharedPreferences pref = CommonUtils.getPreferences(this);
        // The first-launch flag defaults to true, so only the very first run records the
        // first-launch event before clearing it.
        if (pref.getBoolean("pref_is_first_launch", true)) {
            pref.edit().putBoolean("pref_is_first_launch", false).apply();
            Analytics.trackFirstLaunch(this);
        }
        Analytics.trackAppLaunch(this);

        // A new app version resets the launch counter and the rating prompt
        try {
            // A missing stored code reads as 0, so the first run with this logic stores the
            // current code. A NameNotFoundException for the app's own package leaves the
            // preferences unchanged.
            long lastVersionCode = pref.getLong("key_version_code", 0);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (lastVersionCode != packageInfo.versionCode) {
                pref.edit()
                        .putLong("key_version_code", packageInfo.versionCode)
                        .remove("key_app_launch_counter")
                        .remove("key_shown_rating_dialog")
                        .apply();
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // The rating check runs only while the prompt has not been shown for the current version
        // code. The remote config decides the threshold.
        if (!pref.getBoolean("key_shown_rating_dialog", false)) {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig parseConfig, ParseException e) {
                    // The default threshold of 3 stays in force when the config fetch fails, when
                    // rate_prompt is missing or empty, or when its JSON has no integer min_uses.
                    int checkPoint = 3;
                    if (e == null) {
                        String jsonStr = parseConfig.getString("rate_prompt", null);
                        if (!TextUtils.isEmpty(jsonStr)) {
                            try {
                                checkPoint = new JSONObject(jsonStr).getInt("min_uses");
                            } catch (JSONException e1) {
                            }
                        }
                    }

                    // The counter is read before it is incremented. With threshold 3, counts 0, 1
                    // and 2 pass silently, and on the fourth callback count is 3, so the dialog
                    // shows and the shown flag is set. After that this whole block is skipped
                    // until the version code changes.
                    int count = pref.getInt("key_app_launch_counter", 0);
                    if (count >= checkPoint) {
                        showRatingDialog();
                        pref.edit().putBoolean("key_shown_rating_dialog", true).apply();
                    }

                    pref.edit().putInt("key_app_launch_counter", count + 1).apply();
                }
            });
        }

        // Used by rotateUi to clear the busy flag after its delay.
        uiHandler = new Handler();
    }

    /**
     * The foot switcher flips between the normal foot bar and the context menu with showNext. The
     * current-view check stops a second flip away from the view that is already wanted, and the
     * analytics event fires only on a real change. Hiding also takes the undo layer out of
     * selection mode and deselects the scrap. from is only an analytics label.
     */
    private void setContextMenuVisible(boolean visible, String from) {
        undoLayer.setContextVisibility(visible);

        if (visible) {
            if (footSwitcher.getCurrentView() != findViewById(R.id.context_menu)) {
                Analytics.trackContextMenuOpened(this, from);
                footSwitcher.showNext();
            }
        } else {
            undoLayer.updateForSelection(false);
            if (footSwitcher.getCurrentView() == findViewById(R.id.context_menu)) {
                Analytics.trackContextMenuClosed(this, from);
                clearSelection();
                footSwitcher.showNext();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // rotation comes back before the state is rebuilt, so later rotateUi calls compare against
        // the saved orientation.
        rotation = savedInstanceState.getInt("key_capture_rotation", UNSET_ROTATION);
        captureOrientation = savedInstanceState.getInt("key_capture_orientation", 0);
        // key_state holds stateIndex, whose values follow StateType's ordinal order. onCreate
        // already entered PREVIEW, so a saved 0 leaves the state as is, while 1 or 2 exits PREVIEW
        // and enters the saved state. restoreUi then reapplies that state's button layout.
        StateType state = StateType.values()[savedInstanceState.getInt("key_state", 0)];
        setState(createState(state));
        captureState.restoreUi();

        isReply = savedInstanceState.getBoolean("key_is_reply");

        // As in onCreate, the collage restore is posted so it runs after this callback returns.
        photoView.post(new Runnable() {
            @Override
            public void run() {
                collageController.restoreState(savedInstanceState);
            }
        });

        int camId = savedInstanceState.getInt("key_camera_id", -1);
        boolean isFFC = savedInstanceState.getBoolean("key_is_ffc", false);

        // The camera view is paused before the saved id and facing are applied, so the following
        // onResume opens the saved camera. A saved id of -1 makes getCameraId search for a front
        // camera again.
        cameraView.onPause();
        getCameraController().setCamera(camId, isFFC);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering stops ControllerEvent delivery to OnTap while paused and pairs with
            // the register call in onResume. Any failure here is ignored so the lifecycle callback
            // does not throw.
            ImageClientHolder.getClient().unregister(this);
        } catch (Throwable ignore) {
        }
        orientationManager.disable();
        if (cameraView != null) {
            cameraView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ImageClientHolder.getClient().register(this);
        } catch (Throwable ignore) {
        }
        orientationManager.enable();
        if (cameraView != null) {
            // The camera view is resumed before the preview is started, matching the pause in
            // onPause.
            cameraView.onResume();
            cameraView.startPreview();
        }
        Analytics.trackResume(this);
    }

    @com.squareup.otto.Subscribe
    public void OnTap(ControllerEvent e) {
        if (e.type == ControllerEvent.GestureType.DoubleTap || e.type == ControllerEvent.GestureType.LongPress) {
            selectedScrap = e.controller;
            String from = null;
            if (e.type == ControllerEvent.GestureType.DoubleTap) {
                from = "double tap";
            } else if (e.type == ControllerEvent.GestureType.LongPress) {
                from = "long tap";
            }
            setContextMenuVisible(true, from);
            selectedScrap.scheduleAutoDeselect();
        } else if (!e.enabled) {
            setContextMenuVisible(false, "auto close");
        } else {
            // A second Tap on a scrap that is already selected opens the menu. For example,
            // tapping scrap A once selects it and shows the trash mode, and tapping A again opens
            // the menu.
            if (e.controller.equals(selectedScrap) && e.type == ControllerEvent.GestureType.Tap) {
                setContextMenuVisible(true, "two single taps");
                e.controller.scheduleAutoDeselect();
            }
            undoLayer.updateForSelection(true);
            selectedScrap = e.controller;
        }
    }

    private void clearSelection() {
        if (selectedScrap != null) {
            selectedScrap.setSelected(false);
            selectedScrap = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cami, menu);
        return true;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // A reading of -1 is skipped. Other readings are inverted by CommonUtils.invertRotation
        // and stored in rotation only when rotateUi actually rotated, so a reading dropped during
        // the busy window leaves rotation unchanged and the next identical reading is tried again.
        if (orientation != -1) {
            orientation = CommonUtils.invertRotation(orientation);
            if (rotateUi(orientation)) {
                rotation = orientation;
            }
        }
    }

    /**
     * Returns true only when it started a rotation. If a pass is running it returns false at once,
     * and if o equals rotation it clears busy and returns false. For example, with rotation 0 and
     * o 90 it rotates the buttons, the menu and the state, then holds busy for 150 ms.
     */
    private boolean rotateUi(int o) {
        if (!busy.get()) {
            busy.set(true);
            final int currentRotation = rotation;
            if (currentRotation == o) {
                busy.set(false);
            } else {
                RotationUtils.rotateView(findViewById(R.id.btn_back_template), o);
                RotationUtils.rotateView(findViewById(R.id.btn_add_pic), o);
                RotationUtils.rotateView(findViewById(R.id.btn_select_photo), o);
                RotationUtils.rotateView(findViewById(R.id.btn_share_to_facebook), o);
                RotationUtils.rotateView(findViewById(R.id.btn_take_photo), o);
                RotationUtils.rotateView(findViewById(R.id.btn_swtich_camera), o);
                RotationUtils.rotateView(findViewById(R.id.btn_save), o);
                RotationUtils.rotateView(findViewById(R.id.btn_cancel), o);
                RotationUtils.rotateView(findViewById(R.id.btn_info), o);
                RotationUtils.rotateView(findViewById(R.id.btn_add_pic), o);
                RotationUtils.rotateView(findViewById(R.id.progress_wheel), o);
                RotationUtils.rotateView(burstToggle, o);
                RotationUtils.rotateView(undoLayer, o);

                // The scrap menu and the current state rotate as well. PREVIEW passes the
                // orientation to the collage, while the other states ignore it.
                scrapMenu.applyRotation(o);
                captureState.rotateTo(o);

                // The 150 ms hold drops the bursts of readings that arrive while the views animate
                // to the new angle.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        busy.set(false);
                    }
                }, 150);
                return true;
            }
        }
        return false;
    }

    /**
     * The OK listener runs the deferred action after the warning. An IllegalStateException from
     * show, such as after the state was saved, is logged instead of crashing.
     */
    private void showNotLoadedDialog(DialogInterface.OnClickListener okClickListener) {
        ConfirmDialogFragment mAlertDialogFragment = ConfirmDialogFragment.newInstance(null,
                getString(R.string.some_image_not_loaded_yet), getString(R.string.ok), okClickListener);
        try {
            mAlertDialogFragment.show(getSupportFragmentManager(), "warning_dialog");
        } catch (IllegalStateException e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onItemPicked(PickerDialogFragment fragment, final PickerDialogFragment.Item item, int index) {
        // The readiness check comes before the type check, so any pick made while images are still
        // loading first warns. On OK it drops the invalid scraps and then shares with the picked
        // type. Types follow the order built in showSharePicker.
        if (!collageController.allReady()) {
            showNotLoadedDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    collageController.removeInvalidScraps();
                    captureState.shareTo(item.getType());
                }
            });
        } else if (4 == item.getType()) {
            // Type 4 only asks a yes or no question, records the answer, and on yes shows a
            // confirmation toast. Nothing is exported on this branch.
            try {
                ConfirmDialogFragment.newInstance(null, getString(R.string.template_upload_message),
                        getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackTemplateUploadAnswer(CamiActivity.this, "yes");
                        Toast.makeText(CamiActivity.this, R.string.template_upload_confirm_message,
                                Toast.LENGTH_SHORT).show();
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Analytics.trackTemplateUploadAnswer(CamiActivity.this, "no");
                    }
                }).show(getSupportFragmentManager(), "upload_warning");
            } catch (IllegalStateException e) {
                ErrorLogger.logException(e);
            }
        } else {
            captureState.shareTo(item.getType());
        }
    }

    /**
     * Progress is shown on both the plain bar and the Messenger wheel, and the wheel's spinning
     * follows the same flag.
     */
    private void setProgressVisible(boolean enable) {
        findViewById(R.id.progressBar1).setVisibility(enable ? View.VISIBLE : View.GONE);
        final ProgressWheel wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        if (enable) {
            wheel.spin();
        } else {
            wheel.stopSpinning();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_template:
                Analytics.trackBackToTemplate(this);
                Intent intent = new Intent();
                // key_template_struct is the same key onCreate reads, and loadMetadata takes the
                // struct under "structure", so the caller can reopen this collage.
                intent.putExtra("key_template_struct", "{\"structure\": " + collageController.serializeScraps() + "}");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_info:
                Analytics.trackInfoClicked(this);

                // The tag check stops repeated clicks from stacking a second info fragment. The
                // back stack entry lets the back key remove it.
                if (getSupportFragmentManager().findFragmentByTag("tag_info_fragment") == null) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.info_container, new InfoFragment(), "tag_info_fragment")
                            .addToBackStack("info").commit();
                }
                break;
            case R.id.btn_cancel:
                // Cancel goes through the state's back handling, which in SHARE returns to
                // PREVIEW. Its result is ignored here.
                captureState.handleBack();
                Analytics.trackCancelClicked(CamiActivity.this);
                break;
            case R.id.btn_swtich_camera:
                try {
                    captureState.switchCamera();
                } catch (Throwable t) {
                    ErrorLogger.logException(t);
                }
                break;
            case R.id.btn_share_to_facebook:
                // Same warn-then-share pattern as onItemPicked, but for the Messenger path.
                if (!collageController.allReady()) {
                    showNotLoadedDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            collageController.removeInvalidScraps();
                            captureState.shareToMessenger();
                        }
                    });
                } else {
                    captureState.shareToMessenger();
                }
                break;
            case R.id.btn_select_photo:
                Intent galleryIntent = new Intent(this, PhotoPickerActivity.class);
                // Request 100. onActivityResult loads the picked photo as the background.
                startActivityForResult(galleryIntent, 100);
                Analytics.trackSelectPhotoClicked(this);
                break;
            case R.id.btn_add_pic:
                startActivityForResult(
                        new Intent(this, GifsPickerActivity.class).putExtra("key_memento", memento), 101);
                Analytics.trackAddGifClicked(this);
                break;
            case R.id.btn_save:
                showSharePicker();
                Analytics.trackSaveClicked(CamiActivity.this, CommonUtils.getOrientationName(captureOrientation));
                break;
            case R.id.btn_undo:
                // The undo layer's mode decides the action: restore the last removed item, or
                // trash the selected scrap.
                switch (undoLayer.getMode()) {
                    case UNDO:
                        Analytics.trackUndoClicked(this);
                        // popUndo returns null when nothing is left to restore. Background entries
                        // are pushed by ShareState.handleBack.
                        final ImageScrapModel model = undoLayer.popUndo();
                        if (model != null) {
                            if (model.isBackground()) {
                                // The stored angle is in radians and is converted to whole degrees
                                // by truncation, so an angle of π/2 gives 90. Once the old image
                                // reloads, that angle becomes the capture orientation and the
                                // screen returns to SHARE.
                                final int rotation = (int) Math.toDegrees(model.getTransform().getAngle());
                                collageController.getBackground().loadPath(Uri.parse(model.getImage().getSourceUrl()))
                                        .continueWith(new Continuation<Object, Object>() {
                                            @Override
                                            public Object then(Task<Object> task) throws Exception {
                                                captureState.rotateTo(rotation);
                                                captureOrientation = rotation;
                                                setState(createState(StateType.SHARE));
                                                return null;
                                            }
                                        });
                            } else {
                                addScrapView(model);
                            }
                        }
                        break;
                    case TRASH:
                        if (selectedScrap != null) {
                            Analytics.trackTrashClicked(this);

                            // The removal runs through continueWith, so it follows the undo push
                            // whatever that task's outcome. selectedScrap is read when the
                            // continuation runs.
                            undoLayer.addUndoScrap(selectedScrap).continueWith(new Continuation<Integer, Object>() {
                                @Override
                                public Object then(Task<Integer> task) throws Exception {
                                    collageController.removeScrap(selectedScrap);
                                    setContextMenuVisible(false, "auto close");
                                    return null;
                                }
                            });
                        }
                        break;
                }
                break;
        }
    }

    private void showSharePicker() {
        // The item values 0 to 4 must match the switch in ShareState.shareTo and the type 4 check
        // in onItemPicked.
        ArrayList<PickerDialogFragment.Item> pickerItems = new ArrayList<PickerDialogFragment.Item>();
        pickerItems.add(new PickerDialogFragment.Item(getString(R.string.share_to_facebook), 0));
        pickerItems.add(new PickerDialogFragment.Item(getString(R.string.share_to_instagram), 1));
        pickerItems.add(new PickerDialogFragment.Item(getString(R.string.share_to_others), 2));
        pickerItems.add(new PickerDialogFragment.Item(getString(R.string.save_to_gallery), 3));
        pickerItems.add(new PickerDialogFragment.Item("Upload Collage", 4));
        PickerDialogFragment dialog = PickerDialogFragment.newInstance("", pickerItems, -1);
        CommonUtils.showDialogSafely(this, dialog, "share picker");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is first passed to the Parse Facebook helper, then routed by request code.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            // onSuccess limits the state change to a successful load, so a failed
                            // load keeps the current screen. The photo's EXIF rotation is then
                            // treated like a capture orientation before entering SHARE.
                            collageController.getBackground().loadPath(data.getData()).onSuccess(new Continuation<Object, Object>() {
                                @Override
                                public Object then(Task<Object> task) throws Exception {
                                    int rotation = BitmapUtils.getExifRotation(CamiActivity.this, data.getData());
                                    captureState.rotateTo(rotation);
                                    captureOrientation = rotation;
                                    Analytics.trackPhotoSelected(CamiActivity.this, CommonUtils.getOrientationName(rotation));
                                    setState(createState(StateType.SHARE));
                                    return null;
                                }
                            });
                        }
                    });
                }
                break;
            case 101:
                // The memento is updated whenever one comes back, including on cancel, so the next
                // picker request carries it.
                if ((data != null) && data.hasExtra("key_memento")) {
                    memento = data.getParcelableExtra("key_memento");
                }

                if (resultCode == Activity.RESULT_OK) {
                    photoView.post(new Runnable() {
                        @Override
                        public void run() {
                            GifhyImage image = data.getParcelableExtra("image_path");
                            String query = data.getStringExtra("search_term");
                            boolean isFromTrendingFeed = data.getBooleanExtra("extra_is_trending_feed", false);

                            String url = image.getUrl();
                            // The last analytics argument is the image id, or an empty string when
                            // the GIF came from the trending feed.
                            Analytics.trackGifAdded(CamiActivity.this, url, query, image.getId(),
                                    isFromTrendingFeed ? "" : image.getId());

                            // createScrap returns null in PROGRESSING, so no scrap is added while
                            // a burst is being encoded.
                            ImageScrapModel scrapModel = captureState.createScrap(image);
                            if (scrapModel != null) {
                                addScrapView(scrapModel);
                            }
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Adds a scrap view for the model. An IllegalStateException from the collage is treated as
     * hitting the scrap limit and shown with the number 30. Returning null lets callers skip
     * follow-up work such as the copy animation.
     */
    private PhotoController addScrapView(ImageScrapModel model) {
        PhotoController scrap;
        try {
            scrap = collageController.addScrap(model);
        } catch (IllegalStateException e1) {
            Toast.makeText(this, getString(R.string.photo_global_limit, 30), Toast.LENGTH_SHORT).show();
            scrap = null;
        }
        return scrap;
    }

    @Override
    public void onBackPressed() {
        // The state gets first claim on back. Only a false result lets the default handling run.
        if (!captureState.handleBack()) {
            super.onBackPressed();
        }
    }

    // Index of a state as stored in the saved instance state
    private int stateIndex(CaptureState state) {
        // The values match StateType ordinals (PREVIEW 0, PROGRESSING 1, SHARE 2), so
        // StateType.values() can turn a saved index back into a type. Null or an unknown state
        // gives -1.
        return state instanceof PreviewState ? 0 :
                state instanceof ProgressingState ? 1 :
                        state instanceof ShareState ? 2 :
                                -1;
    }

    private CaptureState createState(StateType type) {
        CaptureState state = null;
        switch (type) {
            case PREVIEW:
                state = new PreviewState();
                break;
            case PROGRESSING:
                state = new ProgressingState();
                break;
            case SHARE:
                state = new ShareState();
                break;
        }
        return state;
    }

    private void showMessengerMissingDialog() {
        ConfirmDialogFragment mAlertDialogFragment = ConfirmDialogFragment.newInstance(null,
                getString(R.string.no_install_error_message),
                getString(R.string.no_install_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessengerUtils.openMessengerInPlayStore(CamiActivity.this);
                    }
                },
                getString(R.string.no_install_btn_maybe_later),
                null);

        try {
            mAlertDialogFragment.show(getSupportFragmentManager(), "download_warning");
        } catch (IllegalStateException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Ignores null and any state of the same kind as the current one, so repeated requests for
     * SHARE do not rerun exit and enter. Otherwise the old state exits before the new one becomes
     * current and enters.
     */
    void setState(CaptureState state) {
        if (!(state == null || stateIndex(state) == stateIndex(captureState))) {
            if (captureState != null) {
                captureState.exit();
            }
            captureState = state;
            state.enter();
        }
    }

    public CameraController getCameraController() {
        // Created on first use so every caller, including getCameraHost, gets the same instance
        // however early it asks.
        if (cameraController == null) {
            cameraController = new CameraController(this);
        }
        return cameraController;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_capture_rotation", rotation);
        outState.putInt("key_capture_orientation", captureOrientation);
        // The collage writes its own entries into the same bundle, which onRestoreInstanceState
        // hands back to restoreState.
        collageController.saveState(outState);
        outState.putInt("key_state", stateIndex(captureState));
        outState.putBoolean("key_is_reply", isReply);
        // Calling getCameraId() may run the front-camera lookup if no camera was chosen yet.
        outState.putInt("key_camera_id", getCameraController().getCameraId());
        outState.putBoolean("key_is_ffc", getCameraController().useFrontFacingCamera());
    }

    @Override
    public void onAction(ScrapContextMenu.ContextAction type) {
        // Actions are ignored when no scrap is selected.
        if (selectedScrap != null) {
            switch (type) {
                case Copy:
                    Analytics.trackDuplicateScrap(this);
                    Analytics.trackContextAction(this, "Duplicate");
                    ImageScrapModel model;
                    try {
                        // The copy gets a random tilt of up to 29 degrees either way from the
                        // original's angle, animated on its view. When the animation ends, the
                        // view's final rotation is written back into the copy's transform so model
                        // and view agree.
                        model = selectedScrap.getModel().copy(0);
                        final PhotoController scrap = addScrapView(model);
                        if (scrap != null) {
                            selectedScrap.scheduleAutoDeselect();
                            double rotation = Math.toDegrees(model.getTransform().getAngle());
                            ViewCompat.animate(scrap.getView()).rotation(randomizeRotation((float) rotation, 30)).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    scrap.getModel().getTransform().setAngle(scrap.getView().getRotation());
                                }
                            }).start();
                        }
                    } catch (JSONException e) {
                        ErrorLogger.logException(e);
                    }
                    break;
                case Flip:
                    if (selectedScrap != null) {
                        Analytics.trackFlipScrap(this);
                        Analytics.trackContextAction(this, "Flip");
                        selectedScrap.flip();
                    }
                    break;
                case Down:
                    if (selectedScrap != null) {
                        Analytics.trackSendToBack(this);
                        Analytics.trackContextAction(this, "Down");
                        // The scrap slides first, and the view then moves behind the others.
                        // selectedScrap is read when the runnable runs.
                        selectedScrap.slideAndRun(new Runnable() {
                            @Override
                            public void run() {
                                if (photoView != null) {
                                    photoView.addPhotoAtBack(selectedScrap.getView());
                                }
                            }
                        });
                    }
                    break;
                case Delete:
                    Analytics.trackDeleteScrap(this);
                    Analytics.trackContextAction(this, "Delete");
                    // onSuccess runs the removal only if pushing the scrap to the undo layer
                    // succeeded, unlike the trash button, which uses continueWith.
                    undoLayer.addUndoScrap(selectedScrap).onSuccess(new Continuation() {
                        @Override
                        public Object then(Task task) throws Exception {
                            collageController.removeScrap(selectedScrap);
                            setContextMenuVisible(false, "auto close");
                            return null;
                        }
                    });
                    break;
                case Cancel:
                    setContextMenuVisible(false, "close button");
                    break;
            }
        }
    }

    /**
     * Returns rotation shifted by a random amount from 0 to max minus 1 in a random direction. For
     * example, with rotation 10, max 30, diff 7 and a false coin, the result is 3.
     */
    private float randomizeRotation(float rotation, int max) {
        int diff = random.nextInt(max);
        return (random.nextBoolean()) ? diff + rotation : rotation - diff;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the reference is kept. Burst frames clone it before storing, and the single shot
        // reads it on a background thread.
        lastFrame = data;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the menu listener and releasing the shutter player ends callbacks into this
        // activity and frees the media resources. shutterSound set to null makes the flash effect
        // skip sound.
        if (scrapMenu != null) {
            scrapMenu.setListener(null);
        }
        orientationManager = null;
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    /**
     * The rate button tries the store app's market scheme first and falls back to the store web
     * page when that start throws. Each failure is logged. The second button sends feedback.
     */
    private void showRatingDialog() {
        ConfirmDialogFragment ratingDialog = ConfirmDialogFragment.newInstance(
                getString(R.string.rating_title),
                getString(R.string.rating_message),
                getString(R.string.rating_rate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String urlToPlayStore = "market://details?id=com.example.collagecam";
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urlToPlayStore));
                            startActivity(intent);
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.example.collagecam"));
                                startActivity(intent);
                            } catch (Exception ex1) {
                                ErrorLogger.logException(ex1);
                            }
                        }
                    }
                }, getString(R.string.rating_send_feedback), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FeedbackUtils.sendFeedback(CamiActivity.this);
                    }
                });

        CommonUtils.showDialogSafely(this, ratingDialog, "rating_dialog");
    }

    /**
     * Contract for one phase of the screen. handleBack returns true when it consumed the press,
     * processPhoto takes a captured file and may return a load task, and createScrap may return
     * null to refuse a new scrap. The other methods act only in the phases where they apply and
     * are no-ops elsewhere.
     */
    public static abstract class CaptureState {
        public abstract Task<Object> processPhoto(File file);

        public abstract ImageScrapModel createScrap(GifhyImage imagePath);

        public abstract void enter();

        public abstract void shareTo(int type);

        public abstract void takePhoto(boolean isBurst);

        public abstract boolean handleTouch(MotionEvent event);

        public abstract void exit();

        public abstract void rotateTo(int orientation);

        public abstract void restoreUi();

        public abstract boolean handleBack();

        public abstract void switchCamera();

        public abstract void shareToMessenger();
    }

    /**
     * Camera host that also tracks which camera is chosen. cameraId -1 means none has been chosen
     * yet. frontFacing and previewSize are fields inherited from SimpleCameraHost.
     */
    private class CameraController extends com.commonsware.cwac.camera.SimpleCameraHost {
        /**
         * Follows the autofocus availability callbacks, and PreviewState uses it to decide whether
         * a tap focuses.
         */
        private AtomicBoolean previewing = new AtomicBoolean(false);
        private int cameraId = -1;

        public CameraController(Context _ctxt) {
            super(_ctxt);
        }

        /**
         * Picks the first front-facing camera, falls back to id 0 when there is none, and gives -1
         * when the device reports no cameras. For example, a back camera at 0 and a front camera
         * at 1 give 1.
         */
        private void findFrontCamera() {
            int count = Camera.getNumberOfCameras();
            int result = -1;
            if (count > 0) {
                result = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < count; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = i;
                        break;
                    }
                }
            }
            cameraId = result;
        }

        /**
         * Applies a saved choice without checking it. An id of -1 makes the next getCameraId
         * search again.
         */
        public void setCamera(int camId, boolean isFFC) {
            frontFacing = isFFC;
            cameraId = camId;
        }

        @Override
        public int getCameraId() {
            // The first query runs the front-camera search and marks the host front-facing.
            if (cameraId == -1) {
                findFrontCamera();
                frontFacing = true;
            }
            return cameraId;
        }

        public void switchCamera() {
            // Cycles to the next id and flips the facing flag. With two cameras, id 1 becomes (1 +
            // 1) % 2 = 0.
            cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
            frontFacing = !frontFacing;
        }

        @Override
        public void onCameraFail(com.commonsware.cwac.camera.CameraHost.FailureReason reason) {
            // Besides logging, a dialog offers to close the activity, because the screen cannot
            // work without the camera.
            super.onCameraFail(reason);
            ErrorLogger.logException(new Exception("Camera access failed"));
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("Camera Access Failed", CamiActivity.this.getString(R.string.default_error_msg), CamiActivity.this.getString(R.string.restart_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CamiActivity.this.finish();
                }
            });
            CommonUtils.showDialogSafely(CamiActivity.this, dialog, "restart_app_dialog");
        }

        public Camera.Size getPreviewSize() {
            return previewSize;
        }

        @Override
        public void autoFocusAvailable() {
            previewing.set(true);
        }

        @Override
        public void autoFocusUnavailable() {
            previewing.set(false);
        }

        public boolean isPreviewing() {
            return previewing.get();
        }
    }

    /**
     * Declaration order must match stateIndex, because saved states are restored through values().
     */
    private static enum StateType {
        PREVIEW, PROGRESSING, SHARE
    }

    /**
     * Phase while a burst is being encoded. Most actions are no-ops, and processPhoto moves on to
     * SHARE.
     */
    public class ProgressingState extends CaptureState {

        @Override
        public void enter() {
            // Makes the orientation manager inactive and disables the shutter for the duration of
            // the burst. exit undoes both.
            orientationManager.setActive(false);
            findViewById(R.id.btn_take_photo).setClickable(false);
        }

        @Override
        public void exit() {
            orientationManager.setActive(true);
            findViewById(R.id.btn_take_photo).setClickable(true);
        }

        @Override
        public void restoreUi() {
        }

        @Override
        public boolean handleBack() {
            // Returning false lets the activity's default back handling run during a burst.
            return false;
        }

        @Override
        public void switchCamera() {
        }

        @Override
        public void shareToMessenger() {
        }

        @Override
        public void takePhoto(boolean isBurst) {
        }

        @Override
        public void rotateTo(int orientation) {
        }

        @Override
        public Task<Object> processPhoto(File file) {
            // Switches to SHARE before loading the captured file as the background. The returned
            // load task lets captureBurst hide the progress once loading ends.
            Uri uri = Uri.fromFile(file);
            undoLayer.removeAnimatedScraps();
            setState(createState(StateType.SHARE));
            return collageController.getBackground().loadPath(uri);
        }

        @Override
        public ImageScrapModel createScrap(GifhyImage imagePath) {
            // Returning null makes onActivityResult skip adding the GIF during a burst.
            return null;
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            return false;
        }

        @Override
        public void shareTo(int type) {
        }
    }

    public class ShareState extends CaptureState {
        /**
         * True while an export or Messenger share is running. handleBack checks it.
         */
        private AtomicBoolean busy = new AtomicBoolean(false);

        @Override
        public void enter() {
            // Hides the capture controls and shows the save, cancel and share buttons. The shutter
            // is hidden but made clickable again for when PREVIEW shows it.
            showShareButton();
            findViewById(R.id.btn_back_template).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_select_photo).setVisibility(View.GONE);
            findViewById(R.id.btn_take_photo).setVisibility(View.GONE);
            findViewById(R.id.btn_take_photo).setClickable(true);
            burstToggle.setVisibility(View.GONE);
            findViewById(R.id.btn_swtich_camera).setVisibility(View.GONE);
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.INVISIBLE);
        }

        private void showShareButton() {
            findViewById(R.id.btn_share_to_facebook).setVisibility(View.VISIBLE);
        }

        @Override
        public void exit() {
            // Drops the background image and resets the capture orientation, so the next phase
            // starts without them.
            collageController.getBackground().unloadPath();
            captureOrientation = 0;
        }

        @Override
        public void restoreUi() {
            // Reapplies the SHARE button layout after a restore.
            findViewById(R.id.btn_back_template).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_take_photo).setClickable(true);

            showShareButton();
            findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_take_photo).setVisibility(View.GONE);
        }

        @Override
        public boolean handleBack() {
            boolean result = true;
            // While an export runs, the press is consumed and nothing happens. With no background
            // source URL there is nothing to undo, so false lets the default back run. Otherwise
            // the background goes onto the undo layer, and after that succeeds the collage takes
            // the current device rotation and PREVIEW is entered.
            if (!busy.get()) {
                AnimatedPhotoPresenter presenter = collageController.getBackground();
                if (TextUtils.isEmpty(presenter.getModel().getImage().getSourceUrl())) {
                    result = false;
                } else {
                    undoLayer.addUndoScrap(presenter).onSuccess(new Continuation<Integer, Object>() {
                        @Override
                        public Object then(Task<Integer> task) throws Exception {
                            collageController.setOrientation(rotation);
                            setState(createState(StateType.PREVIEW));
                            return null;
                        }
                    });
                }
            }
            return result;
        }

        @Override
        public void switchCamera() {
        }

        @Override
        public void shareToMessenger() {
            // Without Messenger installed, a dialog offers the store page instead of starting the
            // export.
            if (!MessengerUtils.hasMessengerInstalled(CamiActivity.this)) {
                showMessengerMissingDialog();
            } else {
                setProgressVisible(true);
                busy.set(true);
                // The export runs under the busy flag. The continuation runs on the UI thread
                // because it hides the progress and may show a toast.
                collageController.shareToMessenger(captureOrientation)
                        .continueWith(new Continuation<ShareToMessengerParams, Object>() {
                            @Override
                            public Object then(Task<ShareToMessengerParams> task) throws Exception {
                                busy.set(false);
                                setProgressVisible(false);
                                if (task.isFaulted()) {
                                    ErrorLogger.logException(task.getError());
                                    Toast.makeText(CamiActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
                                } else if (isReply) {
                                    MessengerUtils.finishShareToMessenger(CamiActivity.this, task.getResult());
                                } else {
                                    MessengerUtils.shareToMessenger(CamiActivity.this, 102, task.getResult());
                                }
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            }
        }

        @Override
        public void takePhoto(boolean isBurst) {
        }

        @Override
        public void rotateTo(int orientation) {
        }

        @Override
        public Task<Object> processPhoto(File file) {
            return null;
        }

        @Override
        public ImageScrapModel createScrap(GifhyImage imagePath) {
            return ImageScrapModel.fromGifhyImage(CamiActivity.this, imagePath, captureOrientation);
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            return false;
        }

        /**
         * Exports the collage for the picked type, then dispatches on type 0 to 3 on the UI
         * thread. shareType and caption are out-values filled by the export and read only after it
         * completes.
         */
        @Override
        public void shareTo(final int type) {
            setProgressVisible(true);
            collageController.hasContent();
            final Capture<String> shareType = new Capture<String>();
            final Capture<String> caption = new Capture<String>();
            busy.set(true);
            collageController.exportForInstagram(captureOrientation, shareType, caption, type).continueWith(new Continuation<Uri, Object>() {
                @Override
                public Object then(Task<Uri> task) throws Exception {
                    busy.set(false);
                    setProgressVisible(false);
                    if (task.isFaulted()) {
                        ErrorLogger.logException(task.getError());
                        Toast.makeText(CamiActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Uri uri = task.getResult();
                        switch (type) {
                            case 0:
                                // The share goes to the installed app by package name. When no
                                // matching ACTION_SEND activity exists, a toast names the missing
                                // app.
                                ActivityInfo info = findShareTarget("com.facebook.katana", shareType.get());
                                if (info == null) {
                                    Toast.makeText(CamiActivity.this, getString(R.string.no_install_app_error_message, "Facebook"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Analytics.trackShareFacebook(CamiActivity.this);
                                    sendToApp(info, uri, caption.get(), shareType.get());
                                }
                                break;
                            case 1:
                                info = findShareTarget("com.instagram.android", shareType.get());
                                if (info == null) {
                                    Toast.makeText(CamiActivity.this, getString(R.string.no_install_app_error_message, "Instagram"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Analytics.trackShareInstagram(CamiActivity.this);
                                    sendToApp(info, uri, caption.get(), shareType.get());
                                }
                                break;
                            case 2:
                                // Type 2 sends an implicit ACTION_SEND, so the system lets the
                                // user choose the receiving app.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(shareType.get());
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                Analytics.trackShareOthers(CamiActivity.this);
                                CamiActivity.this.startActivity(intent);
                                break;
                            case 3:
                                // The scan makes the saved file visible to gallery apps.
                                MediaScannerConnection.scanFile(CamiActivity.this, new String[]{task.getResult().getPath()}, null, null);
                                Toast.makeText(CamiActivity.this, R.string.saved, Toast.LENGTH_LONG).show();
                                Analytics.trackSaveToGallery(CamiActivity.this);
                                break;
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        private ActivityInfo findShareTarget(String packageName, String type) {
            // Lists the activities that accept ACTION_SEND for the MIME type and returns the first
            // one whose package matches, ignoring case. Returns null when none does.
            PackageManager pm = CamiActivity.this.getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(type);

            List<ResolveInfo> otherActs = pm.queryIntentActivities(sendIntent, 0);
            for (ResolveInfo resolveInfo : otherActs) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo.packageName.equalsIgnoreCase(packageName)) {
                    return activityInfo;
                }
            }
            return null;
        }

        private void sendToApp(ActivityInfo info, Uri uri, String caption, String type) {
            // The explicit class name sends the intent straight to the found activity with the
            // stream and the caption text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, caption);
            intent.setClassName(info.packageName, info.name);
            CamiActivity.this.startActivity(intent);
        }
    }

    public class PreviewState extends CaptureState {
        /**
         * True once the camera preview is running and shots are accepted. It is cleared only while
         * switching cameras.
         */
        private AtomicBoolean busy = new AtomicBoolean(false);

        @Override
        public void enter() {
            // In a Messenger reply there is no template to go back to, so the back-to-template
            // button is removed.
            findViewById(R.id.btn_back_template).setVisibility(isReply ? View.GONE : View.VISIBLE);
            findViewById(R.id.btn_take_photo).setClickable(true);
            findViewById(R.id.btn_share_to_facebook).setVisibility(View.GONE);
            findViewById(R.id.btn_save).setVisibility(View.GONE);
            findViewById(R.id.btn_take_photo).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_take_photo).setClickable(true);
            findViewById(R.id.btn_swtich_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_select_photo).setVisibility(View.VISIBLE);
            burstToggle.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
            // The background is unloaded so the live preview shows, then the camera resumes and
            // the state is marked ready.
            collageController.getBackground().unloadPath();
            cameraView.onResume();
            cameraView.startPreview();
            busy.set(true);
        }

        @Override
        public void shareTo(int type) {
        }

        @Override
        public void exit() {
        }

        @Override
        public void restoreUi() {
        }

        @Override
        public boolean handleBack() {
            return false;
        }

        @Override
        public void switchCamera() {
            // Shots are refused while the camera restarts. lastFrame is cleared so a frame from
            // the previous camera is not captured after the switch.
            busy.set(false);
            cameraView.onPause();
            // The analytics label comes from the facing before the switch.
            Analytics.trackCameraSwitched(CamiActivity.this, getCameraController().useFrontFacingCamera() ? "front to back" : "back to front");
            getCameraController().switchCamera();
            lastFrame = null;
            cameraView.onResume();
            cameraView.startPreview();
            busy.set(true);
        }

        @Override
        public void rotateTo(int orientation) {
            // The collage follows the device orientation while previewing.
            collageController.setOrientation(orientation);
        }

        @Override
        public void shareToMessenger() {
        }

        @Override
        public void takePhoto(boolean isBurst) {
            // Shots are ignored unless the preview is ready. The device rotation at this moment
            // becomes the background's capture orientation, and animated scraps are cleared from
            // the undo layer.
            if (busy.get()) {
                captureOrientation = rotation;
                undoLayer.removeAnimatedScraps();
                if (isBurst) {
                    // Entering PROGRESSING first disables the shutter, and that state's
                    // processPhoto finishes the burst.
                    setState(createState(StateType.PROGRESSING));
                    captureBurst();
                } else {
                    setProgressVisible(true);
                    Task.callInBackground(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            // The frame is converted at the preview size, because lastFrame is a
                            // raw preview buffer of that size in YUV.
                            Camera.Size size = getCameraController().getPreviewSize();
                            Bitmap bm = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);

                            CameraGifRecorder.YuvBitmapConverter converter = new CameraGifRecorder.YuvBitmapConverter(CamiActivity.this);
                            try {
                                converter.fillBitmapFromYuv(lastFrame, bm);
                            } catch (OutOfMemoryError e) {
                                // An OutOfMemoryError is wrapped in an Exception so the task
                                // faults and the next continuation shows the error toast.
                                throw new Exception(e);
                            } finally {
                                converter.release();
                            }

                            int orientation = cameraView.getDisplayOrientation();
                            boolean isFFC = getCameraController().useFrontFacingCamera();

                            // The bitmap is rotated to the display orientation, mirrored for the
                            // front camera, and only mirrored when no rotation is needed. For
                            // example, a back camera at 90 is rotated 90 without mirroring.
                            if (orientation != 0) {
                                bm = BitmapUtils.rotateBitmap(bm, orientation, isFFC);
                            } else if (isFFC) {
                                bm = BitmapUtils.mirrorBitmap(bm);
                            }

                            // The frame is written at JPEG quality 100, and the stream is closed
                            // even if compression throws.
                            File file = CommonUtils.createPictureFile(CamiActivity.this, "jpg");
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }
                            return Uri.fromFile(file);
                        }
                    }).continueWith(new Continuation<Uri, Object>() {
                        @Override
                        public Object then(Task<Uri> task) throws Exception {
                            // Runs on the UI thread to hide the progress. A fault or null URI is
                            // logged and shown as a toast, and otherwise the JPEG becomes the
                            // background.
                            setProgressVisible(false);
                            Task<Object> loadTask;
                            if (task.isFaulted() || task.getResult() == null) {
                                ErrorLogger.logException(task.getError());
                                Toast.makeText(CamiActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
                                loadTask = null;
                            } else {
                                loadTask = collageController.getBackground().loadPath(task.getResult());
                            }
                            return loadTask;
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Object, Object>() {
                        @Override
                        public Object then(Task<Object> task) throws Exception {
                            // Runs after the UI continuation returns, whatever its outcome, and
                            // moves the screen to SHARE.
                            setState(createState(StateType.SHARE));
                            return null;
                        }
                    });
                }
            }
        }

        // Grabs a series of preview frames and encodes them into a GIF in the background
        private void captureBurst() {
            // One flash and sound mark the start. Each frame grab adds its own flash.
            showFlashEffect();
            BurstCallable flashCallable = new BurstCallable();

            Task.callInBackground(flashCallable).onSuccess(new Continuation() {
                @Override
                public Object then(Task task) throws Exception {
                    // The progress is shown on the UI thread, and the background thread waits for
                    // it before starting the slow GIF encode.
                    Task.call(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            setProgressVisible(true);
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).waitForCompletion();
                    Camera.Size size = getCameraController().getPreviewSize();
                    // The frames are encoded with the preview size, the facing and the display
                    // orientation, so the GIF matches the single-shot rotation and mirroring.
                    return CameraGifRecorder.encodeFramesToGif(CamiActivity.this,
                            (List<byte[]>) task.getResult(),
                            getCameraController().useFrontFacingCamera(),
                            size,
                            cameraView.getDisplayOrientation(),
                            480);
                }
            }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<File, Object>() {
                @Override
                public Object then(Task<File> task) throws Exception {
                    // Any fault or cancellation, including one from frame capture carried through
                    // onSuccess, returns to PREVIEW with an error toast.
                    if (task.isFaulted() || task.isCancelled()) {
                        setState(createState(StateType.PREVIEW));
                        Toast.makeText(CamiActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT)
                                .show();
                        setProgressVisible(false);
                    } else {
                        // takePhoto entered PROGRESSING before the burst, so this processPhoto
                        // switches to SHARE and loads the GIF. The progress is hidden once that
                        // load ends.
                        captureState.processPhoto(task.getResult()).continueWith(new Continuation<Object, Object>() {
                            @Override
                            public Object then(Task<Object> task) throws Exception {
                                setProgressVisible(false);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        private void showFlashEffect() {
            // The flash view is faded by alpha over 100 ms. At the end it is hidden and the
            // shutter sound is paused and rewound to 0, so the next start plays from the
            // beginning.
            findViewById(R.id.flash_view).setVisibility(View.VISIBLE);
            if (shutterSound != null) {
                shutterSound.start();
            }

            ViewCompat.animate(findViewById(R.id.flash_view)).alphaBy(1f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.flash_view).setVisibility(View.INVISIBLE);
                    if (shutterSound != null) {
                        shutterSound.pause();
                        shutterSound.seekTo(0);
                    }
                }
            }).start();
        }

        @Override
        public ImageScrapModel createScrap(GifhyImage imagePath) {
            // In PREVIEW a new scrap takes the live device rotation, since no capture orientation
            // exists yet.
            return ImageScrapModel.fromGifhyImage(CamiActivity.this, imagePath, rotation);
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            boolean result = false;
            // Focus taps are accepted only while the host reports autofocus available. Focus or
            // focus-rectangle errors are logged, and the tap still counts as handled.
            if (getCameraController().isPreviewing()) {
                Analytics.trackFocusTap(CamiActivity.this);
                try {
                    cameraView.setCameraFocus(event);
                    RotationUtils.showFocusRect(focusRect, event);
                } catch (RuntimeException e) {
                    ErrorLogger.logException(e);
                }
                result = true;
            }
            return result;
        }

        @Override
        public Task<Object> processPhoto(File file) {
            // Not used in PREVIEW. A burst switches to PROGRESSING before processPhoto is called.
            return null;
        }

        /**
         * Runs on a background thread and collects the burst frames.
         */
        class BurstCallable implements Callable {

            @Override
            public Object call() throws Exception {
                return captureFrames();
            }

            public List<byte[]> captureFrames() throws Exception {
                // Takes 5 frames with 350 ms sleeps between them, so frames are taken at about 0,
                // 350, 700, 1050 and 1400 ms, each delayed a little by its round trip to the UI
                // thread.
                final int len = 5;
                List<byte[]> buffs = new ArrayList<byte[]>();
                captureFrame(buffs);
                for (int i = 1; i < len; i++) {
                    Thread.sleep(350);
                    captureFrame(buffs);
                }

                return buffs;
            }

            private void captureFrame(final List<byte[]> buffs) throws InterruptedException {
                // The frame is grabbed on the UI thread with its own flash while this thread
                // waits. The clone keeps each stored frame apart from later writes to the same
                // array.
                Task.call(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        showFlashEffect();
                        buffs.add(lastFrame.clone());
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).waitForCompletion();
            }
        }
    }
}
