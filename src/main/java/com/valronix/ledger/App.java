/*
 * Runs once at process start: stores a static self reference and a Settings object, then warms the
 * database, marks every bill dirty after a server change, and starts background monitoring.
 */
package com.valronix.ledger;

import android.app.Application;

import com.valronix.ledger.auto.AutoGuardian;
import com.valronix.ledger.auto.NotificationHelper;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;

public class App extends Application {

    private static App instance;
    private Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the remaining steps, so get() already returns this instance to anything they
        // call.
        instance = this;
        settings = new Settings(this);
        settings.serverUrl();
        // 预热数据库 + 若服务器地址发生过变更，把本地全部账单标脏整体重推一次
        LedgerDb db = LedgerDb.get(this);
        if (settings.consumeServerMigrated()) {
            db.markAllDirty();
        }
        // 后台监听模块：应用启动即创建通知渠道 + 启动守护周期任务
        NotificationHelper.createChannel(this);
        AutoGuardian.schedule(this);
    }

    /**
     * Null until onCreate has run.
     */
    public static App get() { return instance; }

    public Settings settings() { return settings; }
}
