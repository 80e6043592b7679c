/*
 * Wires the five buttons of a scrap's context menu to one click handler, which maps each button's
 * view id to a ContextAction and forwards it to the registered listener. applyRotation turns every
 * button to match the screen orientation and clears the text labels when the orientation is
 * sideways.
 */
package lab.prada.collage.controller;

import android.text.Spanned;
import android.view.View;

import com.androidquery.AQuery;

import lab.prada.collage.R;
import lab.prada.collage.util.RotationUtils;

public class ScrapContextMenu implements View.OnClickListener {

    private final AQuery deleteButton;
    private final AQuery downButton;
    private final AQuery copyButton;
    private final AQuery flipButton;
    private final AQuery cancelButton;

    /**
     * Optional; clicks made while it is null are dropped.
     */
    private ContextMenuListener listener;

    public enum ContextAction {
        Delete,
        Flip,
        Down,
        Cancel,
        Copy
    }

    public ScrapContextMenu(View scrapMenu) {
        // AQuery's clicked registers this object as the click handler, and each wrapper is kept
        // for the later text and rotation updates.
        deleteButton = new AQuery(scrapMenu.findViewById(R.id.btn_ctx_del)).clicked(this);
        cancelButton = new AQuery(scrapMenu.findViewById(R.id.btn_ctx_cancel)).clicked(this);
        copyButton = new AQuery(scrapMenu.findViewById(R.id.btn_ctx_copy)).clicked(this);
        downButton = new AQuery(scrapMenu.findViewById(R.id.btn_ctx_down)).clicked(this);
        flipButton = new AQuery(scrapMenu.findViewById(R.id.btn_ctx_flip)).clicked(this);
    }

    public void setListener(ContextMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through without dispatching anything.
        switch (v.getId()) {
            case R.id.btn_ctx_cancel:
                dispatchAction(ContextAction.Cancel);
                break;
            case R.id.btn_ctx_del:
                dispatchAction(ContextAction.Delete);
                break;
            case R.id.btn_ctx_flip:
                dispatchAction(ContextAction.Flip);
                break;
            case R.id.btn_ctx_down:
                dispatchAction(ContextAction.Down);
                break;
            case R.id.btn_ctx_copy:
                dispatchAction(ContextAction.Copy);
                break;
        }
    }

    private void dispatchAction(ContextAction type) {
        if (listener != null) {
            listener.onAction(type);
        }
    }

    /**
     * At 90 or 270 the four labels are cleared, and any other value restores their string
     * resources. The cancel button's text is never changed here; it is only rotated along with the
     * others.
     */
    public void applyRotation(int orientation) {
        if (orientation == 90 || orientation == 270) {
            deleteButton.text((Spanned) null);
            copyButton.text((Spanned) null);
            downButton.text((Spanned) null);
            flipButton.text((Spanned) null);
        } else {
            deleteButton.text(R.string.photo_delete);
            copyButton.text(R.string.photo_copy);
            downButton.text(R.string.photo_back);
            flipButton.text(R.string.photo_flip);
        }

        RotationUtils.rotateView(cancelButton.getView(), orientation);
        RotationUtils.rotateView(deleteButton.getView(), orientation);
        RotationUtils.rotateView(copyButton.getView(), orientation);
        RotationUtils.rotateView(downButton.getView(), orientation);
        RotationUtils.rotateView(flipButton.getView(), orientation);
    }

    public interface ContextMenuListener {
        public void onAction(ContextAction action);
    }
}
