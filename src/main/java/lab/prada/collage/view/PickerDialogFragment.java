/*
 * newInstance stores the title, the items and the checked index in the arguments Bundle, so they
 * survive recreation. onCreateDialog rebuilds the list from that Bundle and hands each pick to the
 * host activity.
 */
package lab.prada.collage.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of items to pick one from. The pick goes to the host activity, which implements
 * OnItemPickListener.
 */
public class PickerDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String ITEMS = "items";
    private static final String SELECTED = "selected";

    /** selected is the index of the checked item, or -1 for a plain list. */
    public static PickerDialogFragment newInstance(String title, ArrayList<Item> items, int selected) {
        PickerDialogFragment fragment = new PickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putSerializable(ITEMS, items);
        args.putInt(SELECTED, selected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Items come back from the Bundle, which is why Item is Serializable.
        final ArrayList<Item> items = (ArrayList<Item>) args.getSerializable(ITEMS);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).label;
        }
        DialogInterface.OnClickListener onPick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the host hears of the pick.
                dismiss();
                // A host that does not implement OnItemPickListener gets no callback, and the pick
                // only closes the dialog.
                if (getActivity() instanceof OnItemPickListener) {
                    ((OnItemPickListener) getActivity()).onItemPicked(PickerDialogFragment.this, items.get(which), which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int selected = args.getInt(SELECTED, -1);
        // An index of 0 or more shows radio buttons with that row checked; -1 or any other
        // negative shows a plain list. In both cases one tap picks.
        if (selected >= 0) {
            builder.setSingleChoiceItems(labels, selected, onPick);
        } else {
            builder.setItems(labels, onPick);
        }
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(args.getString(TITLE))) {
            builder.setTitle(args.getString(TITLE));
        }
        return builder.create();
    }

    /**
     * label is what the row shows; type is the caller's own code, returned by getType to tell
     * picks apart.
     */
    public static class Item implements Serializable {
        private final String label;
        private final int type;

        public Item(String label, int type) {
            this.label = label;
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public interface OnItemPickListener {
        void onItemPicked(PickerDialogFragment fragment, Item item, int index);
    }
}
