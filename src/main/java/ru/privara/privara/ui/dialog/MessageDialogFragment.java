/*
 * Shows a plain alert with one message and an OK button that only dismisses it.
 */
package ru.privara.privara.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class MessageDialogFragment extends DialogFragment {

    /**
     * The message travels in the arguments bundle, so it is still available when the framework
     * recreates the fragment.
     */
    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setMessage(getArguments().getString("message")).setPositiveButton("OK", null).create();
    }
}
