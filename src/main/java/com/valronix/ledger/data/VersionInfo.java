/*
 * Reads the installed app's own version from PackageManager and holds this version's short update
 * notes. A failed lookup gives "" for the name and 0 for the code, the same fallbacks the update
 * checker uses.
 */
package com.valronix.ledger.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/** 当前安装版本信息与本版更新说明。 */
public final class VersionInfo {

    /** Shown once after an upgrade; kept short and plain. */
    private static final String NOTES =
            "· 微信、支付宝转账通知识别后弹窗确认，一键入账\n"
                    + "· 自动记账守护：检查通知使用权、后台保活与最近一次识别\n"
                    + "· 账单可导出为 CSV，Excel 直接打开\n"
                    + "· 旧服务器地址自动切换到新地址";

    private VersionInfo() {}

    /** versionName of this app, or "" when it can't be read. */
    public static String versionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** versionCode of this app, or 0 when it can't be read. */
    public static int versionCode(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The long code's low 32 bits are the classic versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String notes() {
        return NOTES;
    }
}
