/*
 * Maps each app event to a fixed event name and, for some events, named dimensions, then hands
 * them to Parse in the background so callers never wait on the network. The Context parameters are
 * not read, and every method funnels into send, which builds the dimension map.
 */
package lab.prada.collage.analytics;

import android.content.Context;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's usage events. Each call sends one named event with its values to Parse analytics.
 */
public class Analytics {

    /**
     * Events without values send an empty dimension map.
     */
    public static void logCameraPreviewClick(Context ctx) {
        send("CameraPreviewClick");
    }

    /**
     * Uses the same url and type dimension keys as logScrapIncluded.
     */
    public static void logScrapExcluded(Context ctx, String url, String type) {
        send("ScrapExcluded", "url", url, "type", type);
    }

    public static void logScrapIncluded(Context ctx, String url, String type) {
        send("ScrapIncluded", "url", url, "type", type);
    }

    /**
     * orientation and type are sent as given; nothing checks their values.
     */
    public static void logShare(Context ctx, String type, String orientation) {
        send("Share", "type", type, "orientation", orientation);
    }

    public static void logTemplateClose(Context ctx) {
        send("TemplateClose");
    }

    public static void logTemplateConfirm(Context ctx) {
        send("TemplateConfirm");
    }

    public static void logTemplatePageShown(Context ctx) {
        send("TemplatePageShown");
    }

    public static void logTemplatePickerOpened(Context ctx) {
        send("TemplatePickerOpened");
    }

    public static void logTemplateSource(Context ctx, String from) {
        send("TemplateSource", "from", from);
    }

    public static void logTemplateUsed(Context ctx, String name) {
        send("TemplateUsed", "name", name);
    }

    public static void trackAddGifClicked(Context ctx) {
        send("AddGifClicked");
    }

    public static void trackAppLaunch(Context ctx) {
        send("AppLaunch");
    }

    public static void trackBackToTemplate(Context ctx) {
        send("BackToTemplate");
    }

    /**
     * Carries the same orientation and camera keys as trackSingleShot.
     */
    public static void trackBurstShot(Context ctx, String orientation, String camera) {
        send("BurstShot", "orientation", orientation, "camera", camera);
    }

    public static void trackCameraSwitched(Context ctx, String direction) {
        send("CameraSwitched", "direction", direction);
    }

    public static void trackCancelClicked(Context ctx) {
        send("CancelClicked");
    }

    public static void trackContextAction(Context ctx, String action) {
        send("ContextAction", "action", action);
    }

    /**
     * Shares the from key with trackContextMenuOpened.
     */
    public static void trackContextMenuClosed(Context ctx, String from) {
        send("ContextMenuClosed", "from", from);
    }

    public static void trackContextMenuOpened(Context ctx, String from) {
        send("ContextMenuOpened", "from", from);
    }

    public static void trackDeleteScrap(Context ctx) {
        send("DeleteScrap");
    }

    public static void trackDuplicateScrap(Context ctx) {
        send("DuplicateScrap");
    }

    public static void trackFirstLaunch(Context ctx) {
        send("FirstLaunch");
    }

    public static void trackFlipScrap(Context ctx) {
        send("FlipScrap");
    }

    public static void trackFocusTap(Context ctx) {
        send("FocusTap");
    }

    /**
     * Sends four dimensions, keyed literally as url, query, id and searchId.
     */
    public static void trackGifAdded(Context ctx, String url, String query, String id, String searchId) {
        send("GifAdded", "url", url, "query", query, "id", id, "searchId", searchId);
    }

    public static void trackInfoClicked(Context ctx) {
        send("InfoClicked");
    }

    public static void trackMessengerReplyOpened(Context ctx) {
        send("MessengerReplyOpened");
    }

    public static void trackPhotoSelected(Context ctx, String orientation) {
        send("PhotoSelected", "orientation", orientation);
    }

    public static void trackResume(Context ctx) {
        send("Resume");
    }

    public static void trackSaveClicked(Context ctx, String orientation) {
        send("SaveClicked", "orientation", orientation);
    }

    public static void trackSaveToGallery(Context ctx) {
        send("SaveToGallery");
    }

    public static void trackSelectPhotoClicked(Context ctx) {
        send("SelectPhotoClicked");
    }

    public static void trackSendToBack(Context ctx) {
        send("SendToBack");
    }

    public static void trackShareFacebook(Context ctx) {
        send("ShareFacebook");
    }

    public static void trackShareInstagram(Context ctx) {
        send("ShareInstagram");
    }

    public static void trackShareOthers(Context ctx) {
        send("ShareOthers");
    }

    public static void trackSingleShot(Context ctx, String orientation, String camera) {
        send("SingleShot", "orientation", orientation, "camera", camera);
    }

    public static void trackTemplateUploadAnswer(Context ctx, String answer) {
        send("TemplateUploadAnswer", "answer", answer);
    }

    public static void trackTrashClicked(Context ctx) {
        send("TrashClicked");
    }

    public static void trackUndoClicked(Context ctx) {
        send("UndoClicked");
    }

    /** keyValues alternate a dimension's name and its value; a null value is sent empty. */
    private static void send(String event, String... keyValues) {
        // A fresh map for every event, so no dimension carries over between calls.
        Map<String, String> dimensions = new HashMap<>();
        // Walks the arguments in pairs; an odd trailing key has no value and is dropped, so three
        // arguments give one dimension.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // A repeated key keeps its last value, since HashMap.put replaces the earlier one.
            dimensions.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        // Sending happens in the background, so a failed send is never reported back to the
        // caller.
        ParseAnalytics.trackEventInBackground(event, dimensions);
    }
}
