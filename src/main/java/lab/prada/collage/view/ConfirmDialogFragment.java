/*
 * Builds a non-cancelable alert dialog with a positive button and optional negative and neutral
 * buttons. The shorter newInstance overloads call the eight-argument one, which puts the texts
 * into the argument Bundle and keeps the click listeners in plain fields. onCreateDialog later
 * reads the texts back and pairs each with its listener. Only the texts are in the arguments; the
 * listeners exist only as fields of the instance they were set on.
 */
package lab.prada.collage.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Argument Bundle keys, written by newInstance and read by onCreateDialog, so both must use
     * the same constants.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON_TITLE = "positive_button_title";
    private static final String NEGATIVE_BUTTON_TITLE = "negative_button_title";
    private static final String NEUTRAL_BUTTON_TITLE = "neutral_button_title";
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;

    public static ConfirmDialogFragment newInstance(String title, String message, String positiveButtonTitle, OnClickListener positiveListener) {
        // Neither a negative nor a neutral button: both titles end up null and onCreateDialog
        // skips them.
        return ConfirmDialogFragment.newInstance(title, message, positiveButtonTitle, positiveListener, null, null);
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String positiveButtonTitle, OnClickListener positiveListener, String negativeButtonTitle, OnClickListener negativeListener) {
        // In the full overload the neutral pair comes before the negative pair, so the nulls go in
        // the fifth and sixth places.
        return ConfirmDialogFragment.newInstance(title, message, positiveButtonTitle, positiveListener, null, null, negativeButtonTitle, negativeListener);
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String positiveButtonTitle, OnClickListener positiveListener, String neutralButtonTitle, OnClickListener neutralListener, String negativeButtonTitle, OnClickListener negativeListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        args.putString(NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        args.putString(NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
        fragment.setArguments(args);

        fragment.setPositiveListener(positiveListener);
        fragment.setNegativeListener(negativeListener);
        fragment.setNeutralListener(neutralListener);
        return fragment;
    }

    public void setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setNeutralListener(OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(TITLE);
        String message = args.getString(MESSAGE);
        String positiveButtonTitle = args.getString(POSITIVE_BUTTON_TITLE);

        // The positive button is added even when its title is null or empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(positiveButtonTitle, positiveListener)
                .setCancelable(false);

        String negativeButtonTitle = args.getString(NEGATIVE_BUTTON_TITLE);
        // A button is added only for a non-empty title; a listener without a title is ignored.
        if (!TextUtils.isEmpty(negativeButtonTitle)) {
            builder.setNegativeButton(negativeButtonTitle, negativeListener);
        }

        String neutralButtonTitle = args.getString(NEUTRAL_BUTTON_TITLE);
        if (!TextUtils.isEmpty(neutralButtonTitle)) {
            builder.setNeutralButton(neutralButtonTitle, neutralListener);
        }

        // Title and message are set on the built dialog and, like the buttons, are left out when
        // null or empty.
        AlertDialog dialog = builder.create();
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        return dialog;
    }
}
