/*
 * Builds and shows the app's card dialogs (update, download, notice, message) the way BudgetDialog
 * does its own: a layout on a transparent window, sized to 86% of the screen width once shown.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.valronix.ledger.R;

/** 统一的卡片式弹窗。 */
public final class DialogUi {
    private DialogUi() {
    }

    public static Dialog create(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity, R.style.AppDialogTheme);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static void show(Dialog dialog, Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
