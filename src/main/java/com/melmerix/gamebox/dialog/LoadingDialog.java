/*
 * Builds a dialog with no title whose centred vertical layout holds an image above a text. Callers
 * set both through the setters. The other methods are named wrappers over Dialog's cancel, show
 * and dismiss calls.
 */
package com.melmerix.gamebox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog showing an image above a message while an ad is being prepared.
 */
public class LoadingDialog extends Dialog {
    private final ImageView imageView;
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        messageView = new TextView(context);
        layout.addView(imageView);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setLoadingImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Decides whether the back key cancels the dialog.
     */
    public void setBackCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    /**
     * Decides whether a touch outside the window cancels the dialog.
     */
    public void setTouchOutsideCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void showLoading() {
        show();
    }

    public void hideLoading() {
        dismiss();
    }
}
