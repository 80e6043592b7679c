package lab.prada.collage.controller;

import android.text.Spanned;
import android.view.View;

import lab.prada.collage.R;
import lab.prada.collage.util.RotationUtils;

/**
 * Forwards clicks on the five scrap menu buttons to the listener as ContextAction values.
 */
public class ScrapContextMenu implements View.OnClickListener {

    private final com.b.a_2 deleteButton;
    private final com.b.a_2 downButton;
    private final com.b.a_2 copyButton;
    private final com.b.a_2 flipButton;
    private final com.b.a_2 cancelButton;

    private ContextMenuListener listener;

    public enum ContextAction {
        Delete,
        Flip,
        Down,
        Cancel,
        Copy
    }

    public ScrapContextMenu(View scrapMenu) {
        deleteButton = new com.b.a_2(scrapMenu.findViewById(R.id.btn_ctx_del)).a(this);
        cancelButton = new com.b.a_2(scrapMenu.findViewById(R.id.btn_ctx_cancel)).a(this);
        copyButton = new com.b.a_2(scrapMenu.findViewById(R.id.btn_ctx_copy)).a(this);
        downButton = new com.b.a_2(scrapMenu.findViewById(R.id.btn_ctx_down)).a(this);
        flipButton = new com.b.a_2(scrapMenu.findViewById(R.id.btn_ctx_flip)).a(this);
    }

    public void setListener(ContextMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A view id not listed here is ignored.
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
        // With no listener set, a click is dropped.
        if (listener != null) {
            listener.onAction(type);
        }
    }

    public void applyRotation(int orientation) {
        // At 90 or 270 degrees the four action buttons get null instead of their string resources.
        // The cancel button never gets text here, but all five views are rotated.
        if (orientation == 90 || orientation == 270) {
            deleteButton.a((Spanned) null);
            copyButton.a((Spanned) null);
            downButton.a((Spanned) null);
            flipButton.a((Spanned) null);
        } else {
            deleteButton.a(R.string.photo_delete);
            copyButton.a(R.string.photo_copy);
            downButton.a(R.string.photo_back);
            flipButton.a(R.string.photo_flip);
        }

        RotationUtils.rotateView(cancelButton.a(), orientation);
        RotationUtils.rotateView(deleteButton.a(), orientation);
        RotationUtils.rotateView(copyButton.a(), orientation);
        RotationUtils.rotateView(downButton.a(), orientation);
        RotationUtils.rotateView(flipButton.a(), orientation);
    }

    public interface ContextMenuListener {
        public void onAction(ContextAction action);
    }
}
