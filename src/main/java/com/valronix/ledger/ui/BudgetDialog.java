/*
 * Shows a modal dialog for editing the budget. It prefills the current budget from Settings, then
 * wires a cancel button and a save button. Save parses the trimmed text with Money.parse and
 * rejects a negative result with a toast. Otherwise it stores the value, dismisses the dialog and
 * runs the optional callback. Window width and keyboard mode are applied after the dialog is
 * shown.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.util.Money;

public final class BudgetDialog {
    private BudgetDialog() {
    }

    public static void show(Activity host, Settings settings, Runnable onSaved) {
        View root = LayoutInflater.from(host).inflate(R.layout.dialog_budget, null);
        EditText input = root.findViewById(R.id.budget_input);
        long cur = settings.budget();
        // A budget of zero or less leaves the field blank, so an unset budget never shows as "0".
        if (cur > 0) input.setText(Money.format(cur));
        // Places the cursor after any prefilled text so typing appends to it.
        input.setSelection(input.getText().length());

        AlertDialog dialog = new AlertDialog.Builder(host).setView(root).create();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        root.findViewById(R.id.budget_cancel).setOnClickListener(v -> dialog.dismiss());
        root.findViewById(R.id.budget_save).setOnClickListener(v -> {
            String raw = input.getText().toString().trim();
            long value = 0;
            // Empty input or a literal "0" skips parsing and saves 0, the value that leaves the
            // field blank on the next open.
            if (!raw.isEmpty() && !"0".equals(raw)) {
                value = Money.parse(raw);
                // A negative parse result counts as invalid, and returning here keeps the dialog
                // open for correction.
                if (value < 0) {
                    Toast.makeText(host, "请输入正确的预算金额", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            settings.setBudget(value);
            dialog.dismiss();
            // The callback runs only after the value is stored and the dialog is dismissed, and it
            // may be null.
            if (onSaved != null) onSaved.run();
        });

        dialog.show();
        if (window != null) {
            // Sets the width to 86% of the screen, so a 1080 px wide display gives (int) 928.8 =
            // 928 px.
            int width = (int) (host.getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        input.requestFocus();
        if (window != null) window.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
