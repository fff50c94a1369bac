/*
 * Handles the guardian alarm broadcast by running AutoGuardian's checks whenever a context is
 * supplied.
 */
package com.valronix.ledger.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoGuardianReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) AutoGuardian.run(context);
    }
}
