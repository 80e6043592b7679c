/*
 * An ImageView that serves as both the trash and the undo button, and holds up to five model
 * snapshots for undo. addUndoScrap pushes a copy once the source view has been laid out again, and
 * an atomic flag lets only one push be pending at a time. popUndo returns the newest snapshot. The
 * icon follows a three-state mode: updateForSelection picks trash or undo, setContextVisibility
 * forces none and blocks those updates while visible, and setMode redraws only when the mode
 * changes.
 */
package lab.prada.collage.controller;

import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cardinalblue.android.piccollage.model.gson.ImageScrapModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.prada.collage.R;
import lab.prada.collage.util.RotationUtils;

import org.json.JSONException;

public class UndoLayer extends ImageView {

    private List<ImageScrapModel> undoStack = new ArrayList<ImageScrapModel>();
    /**
     * Starts at NONE, so the view is blank until a selection or an undo entry exists.
     */
    private UndoMode mode = UndoMode.NONE;

    private AtomicBoolean animating = new AtomicBoolean(false);

    /**
     * While true, updateForSelection leaves the mode untouched.
     */
    private boolean contextVisible;

    public enum UndoMode{TRASH, UNDO, NONE};

    public UndoLayer(Context context) {
        super(context);
    }

    public UndoLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndoLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops entries whose model.isBackground() is true, and hides the icon once the stack is empty.
     */
    public int removeAnimatedScraps() {
        int removed = 0;
        for(int i=0;i<undoStack.size(); i++){
            if(undoStack.get(i).isBackground()){
                undoStack.remove(i);
                removed++;
            }
        }
        // The mode is reset only when nothing is left, so otherwise the icon stays as it was.
        if(undoStack.isEmpty()){
            setMode(UndoMode.NONE);
        }
        return removed;
    }

    /**
     * Takes the model copy from copy(0) first, and returns a failed task on a JSON error or while an
     * earlier add is pending. The entry is pushed after the view's next layout, and the task
     * completes with the new stack size.
     */
    public Task<Integer> addUndoScrap(PhotoController imageScrap) {
        final View view = imageScrap.getView();
        final ImageScrapModel model;
        try {
            model = imageScrap.getModel().copy(0);
        } catch (JSONException e) {
            return Task.forError(e);
        }
        // Rejects a second push until the layout callback of the first one has run and cleared the
        // flag.
        if(animating.get()) return Task.forError(new IllegalStateException("it's animated"));

        animating.set(true);

        // Completed from the layout callback, so callers see the result only after the entry is
        // really on the stack.
        final Task.TaskCompletionSource task = Task.create();

        // keep at most five undo entries
        if(undoStack.size() >= 5) undoStack.remove(0);

        if(model.isBackground()){ // an animated scrap replaces earlier animated ones
            removeAnimatedScraps();
        }

        // Trimming happens now but the push waits for layout, e.g. with five entries the oldest is
        // dropped at once, the stack holds four, and the callback brings it back to five and
        // resolves the task with 5.
        RotationUtils.runAfterLayout(view, new Runnable() {
            @Override
            public void run() {
                undoStack.add(model);
                setMode(UndoMode.UNDO);
                animating.set(false);

                task.setResult(undoStack.size());
            }
        });
        return task.getTask();
    }

    /**
     * Returns null on an empty stack; emptying the stack sets the mode and clears the image
     * directly, without going through setMode.
     */
    public synchronized ImageScrapModel popUndo(){
        ImageScrapModel found = null;
        if(!undoStack.isEmpty()) {
            found = undoStack.remove(undoStack.size() - 1);

            if(undoStack.isEmpty()) {
                mode = UndoMode.NONE;
                setImageBitmap(null);
            }
        }
        return found;
    }

    private boolean hasUndo(){
        return !undoStack.isEmpty();
    }

    /**
     * A selection shows the trash icon; without one, the undo icon shows if entries remain,
     * otherwise nothing.
     */
    public void updateForSelection(boolean hasSelection){
        if(!contextVisible){
            if(hasSelection){
                setMode(UndoMode.TRASH);
            }else{
                if(hasUndo()){
                    setMode(UndoMode.UNDO);
                }else{
                    setMode(UndoMode.NONE);
                }
            }
        }
    }

    /**
     * Hiding the context does not bring an icon back; the next updateForSelection call does that.
     */
    public void setContextVisibility(boolean visible){
        contextVisible = visible;
        if(contextVisible){
            setMode(UndoMode.NONE);
        }
    }

    /**
     * Because the image is set only on a change of mode, repeated calls with the same mode do not
     * reload the drawable.
     */
    private void setMode(UndoMode m) {
        if(mode != m){
            mode = m;
            switch(mode) {
                case TRASH:
                    setImageResource(R.drawable.ic_delete_0);
                    break;
                case UNDO:
                    setImageResource(R.drawable.ic_undo);
                    break;
                case NONE:
                    setImageBitmap(null);
                    break;
            }
        }
    }

    public UndoMode getMode() {
        return mode;
    }
}
