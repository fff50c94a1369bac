/*
 * Supplies the wide 4x2 layout; rendering is shared with the 2x2 widget.
 */
package com.valronix.ledger.widget;

import com.valronix.ledger.R;

/** 4x2 宽版小组件。 */
public class LedgerWidget4x2Provider extends LedgerWidgetProvider {
    @Override protected int layoutId() { return R.layout.widget_ledger_4x2; }
}
