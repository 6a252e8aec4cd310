package ru.privara.privara.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.j;

public final class MessageDialogFragment extends j {

    /**
     * The message is stored in the argument Bundle under "message", the same key read back when
     * the dialog is created.
     */
    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.e(args);
        return dialog;
    }

    @Override
    public final Dialog b() {
        AlertDialog.Builder builder = new AlertDialog.Builder(h());
        // The "OK" button has no listener, so tapping it only dismisses the dialog.
        return builder.setMessage(p.getString("message")).setPositiveButton("OK", null).create();
    }
}
