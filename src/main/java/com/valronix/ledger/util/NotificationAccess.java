/*
 * Checks and requests the system "notification access" grant that auto.AutoLedgerService needs.
 * The grant lives in Settings.Secure "enabled_notification_listeners" as a ':'-separated list of
 * flattened component names; each entry is unflattened and compared, so both the full and the
 * short flattened forms match.
 */
package com.valronix.ledger.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.valronix.ledger.auto.AutoLedgerService;

/** 通知使用权：查询与跳转系统设置页。 */
public final class NotificationAccess {

    private static final String ENABLED_LISTENERS = "enabled_notification_listeners";

    private NotificationAccess() {}

    /** True when this app's AutoLedgerService is among the enabled notification listeners. */
    public static boolean isEnabled(Context ctx) {
        if (ctx == null) return false;
        String flat = Settings.Secure.getString(ctx.getContentResolver(), ENABLED_LISTENERS);
        if (flat == null || flat.isEmpty()) return false;
        ComponentName mine = new ComponentName(ctx, AutoLedgerService.class);
        for (String part : flat.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(part);
            if (mine.equals(cn)) return true;
        }
        return false;
    }

    /** Opens the system notification-access list; a device without that page gets a toast. */
    public static void openSettings(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception e) {
            // Some ROMs hide or rename the page; the user is told where to look instead.
            Toast.makeText(activity, "无法打开设置页，请在系统设置中搜索“通知使用权”",
                    Toast.LENGTH_LONG).show();
        }
    }
}
