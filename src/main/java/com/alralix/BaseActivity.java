/*
 * Gives every screen of the app two kinds of dialog: one reusable modal loading dialog and
 * one-shot alert dialogs with a single OK button. Both paths wrap their work in runOnUiThread, so
 * callers on background threads, such as network callbacks, can use them directly. The three
 * public alert methods differ only in title and OK action, and all of them go through showDialog.
 */
package com.alralix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The dialogs every screen uses. Each may be called from any thread; the dialog work runs on the
 * UI thread.
 */
public class BaseActivity extends Activity {
    /**
     * Created on the first show and then reused, so that a later hide dismisses the same instance;
     * it is only touched inside UI-thread runnables.
     */
    private Dialog loadingDialog;

    /**
     * true shows the one modal loading dialog (a second true leaves it at one), false hides it.
     */
    public void showLoadingDialog(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(BaseActivity.this, R.style.loading_dialog);
                        loadingDialog.setContentView(R.layout.dialog_loading);
                        // Not cancelable, so the user can't close it while work is running; only a
                        // false call hides it.
                        loadingDialog.setCancelable(false);
                    }
                    // Keeps a second true call from showing a dialog that is already visible.
                    if (!loadingDialog.isShowing())
                        loadingDialog.show();
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public void showContentDialog(String message) {
        showDialog(null, message, null);
    }

    public void showErrorDialog(String message) {
        showDialog("Error", message, null);
    }

    /**
     * Its OK closes the screen.
     */
    public void showFinishDialog(String message) {
        showDialog(null, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void showDialog(final String title, final String message, final DialogInterface.OnClickListener onOk) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null title shows no title. A null listener still lets OK close the dialog,
                // only without further action.
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", onOk)
                        .show();
            }
        });
    }
}
