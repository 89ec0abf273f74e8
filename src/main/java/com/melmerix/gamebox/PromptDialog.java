/*
 * Builds its views in code: a vertical layout with the message text followed by the three buttons.
 * Every click goes through the single onClick, which hands the clicked view's id to the listener
 * given at construction.
 */
package com.melmerix.gamebox;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The game-over prompt. Its buttons report 1001 (exit), 1002 (rate in the store) and 1003 (share);
 * a click closes the dialog before the listener is told.
 */
public class PromptDialog extends Dialog implements View.OnClickListener {

    public interface PromptListener {
        void onButtonClick(Dialog dialog, int buttonId);
    }

    private final PromptListener listener;

    public PromptDialog(Context context, int theme, PromptListener listener) {
        super(context, theme);
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(R.string.prompt_message);
        layout.addView(message);
        int[] labels = {R.string.prompt_exit, R.string.prompt_rate, R.string.prompt_share};
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(context);
            // Ids follow the order of labels, so reordering that array changes which action each
            // id stands for.
            button.setId(1001 + i);
            button.setText(labels[i]);
            button.setOnClickListener(this);
            layout.addView(button);
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // Because the dialog is dismissed before the callback runs, it is already closed when the
        // listener finishes the activity or opens the store.
        dismiss();
        listener.onButtonClick(this, v.getId());
    }
}
