/*
 * A dialog that offers three amounts or a refusal and records the choice as a number. Each button
 * stores its value (1, 5, 10, or -1 for btn_no) and then cancels the dialog. The caller reads
 * getDialogResult once the dialog has closed. Because onStart resets the result to -1 each time
 * the dialog is shown, -1 also stands for closing it without a choice.
 */
package com.alralix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    protected int mDialogResult;

    Context context;

    public ConfirmDialog(Context context) {
        super(context, R.style.mydialogstyle);
        mDialogResult = -1;
        this.context = context;
    }

    @Override
    public void onStart() {
        // The result, layout and listeners are set up again each time the dialog starts.
        mDialogResult = -1;
        setContentView(R.layout.dialog_confirm);
        findViewById(R.id.btn_dollar1).setOnClickListener(this);
        findViewById(R.id.btn_dollar5).setOnClickListener(this);
        findViewById(R.id.btn_dollar_10).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }

    public int getDialogResult() {
        return mDialogResult;
    }

    @Override
    public void onClick(View v) {
        // A click from any other view id leaves both the result and the dialog unchanged.
        switch (v.getId()) {
            case R.id.btn_dollar1: {
                mDialogResult = 1;
                this.cancel();
                break;
            }
            case R.id.btn_dollar5: {
                mDialogResult = 5;
                this.cancel();
                break;
            }
            case R.id.btn_dollar_10: {
                mDialogResult = 10;
                this.cancel();
                break;
            }
            case R.id.btn_no: {
                mDialogResult = -1;
                this.cancel();
                break;
            }
        }
    }
}
