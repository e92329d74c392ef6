/*
 * Dialog button click handler that dismisses the alert dialog given at construction; the which
 * argument is ignored, so any button it is attached to closes the dialog.
 */
package com.sydalia.ovx;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {

    private final OVXView view;
    private final AlertDialog alertDialog;

    DialogDismissListener(OVXView view, AlertDialog alertDialog) {
        this.view = view;
        this.alertDialog = alertDialog;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.alertDialog.dismiss();
    }
}
