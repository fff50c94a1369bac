/*
 * Supplies the 2x2 layout; all data and click wiring come from the base class.
 */
package com.valronix.ledger.widget;

import com.valronix.ledger.R;

/** 2x2 小组件。 */
public class LedgerWidget2x2Provider extends LedgerWidgetProvider {
    @Override protected int layoutId() { return R.layout.widget_ledger_2x2; }
}
