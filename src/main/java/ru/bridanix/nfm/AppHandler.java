/*
 * Shows modal alert dialogs on the main thread for an activity and tells the activity when one is
 * closed. A sender posts a message with what set to HANDLER_SHOW_DIALOG and obj set to a
 * DialogMessage. handleMessage sends it to showDialog, which builds the dialog. The activity is
 * held through a weak reference, so a queued message does not keep it alive, and the dialog is
 * skipped if the activity is gone.
 */
package ru.bridanix.nfm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AppHandler extends Handler {

    static final int HANDLER_SHOW_DIALOG = 1;

    static class DialogMessage {
        DialogMessage(String title, String message) {
            _title = title;
            _message = message;
        }
        String _title;
        String _message;
    }

    AppHandler(AppActivity activity) {
        // Bound to the main looper, so dialogs are always built on the UI thread no matter which
        // thread sends the message.
        super(Looper.getMainLooper());
        _activity = new WeakReference<>(activity);
    }

    private WeakReference<AppActivity> _activity;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_SHOW_DIALOG:
                showDialog(msg);
                break;
            default:
                break;
        }
    }

    private void showDialog(Message msg) {
        AppActivity activity = _activity.get();
        if(activity == null)
            return;
        // msg.obj must be a DialogMessage; any other object throws ClassCastException here.
        DialogMessage dialogMessage = (DialogMessage)msg.obj;
        new AlertDialog.Builder(activity)
            .setTitle(dialogMessage._title)
            .setMessage(dialogMessage._message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK button and a cancel both call dialogButtonClick, so the activity gets
                    // the same callback either way.
                    AppActivity activity = _activity.get();
                    if(activity != null)
                        activity.dialogButtonClick();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppActivity activity = _activity.get();
                    if(activity != null)
                        activity.dialogButtonClick();
                }
            })
            .create()
            .show();
    }
}
