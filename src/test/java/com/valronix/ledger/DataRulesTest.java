/*
 * Checks two data rules without any UI: applyRemote settles a conflict with a locally edited row
 * by updatedAt, and a legacy server address is swapped for the default exactly once, with a
 * one-shot migration flag.
 */
package com.valronix.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync merge in LedgerDb and server address repair in Settings. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void applyRemoteKeepsTheNewerSideOfADirtyRow() {
        LedgerDb db = LedgerDb.get(RuntimeEnvironment.getApplication());
        db.insertTransaction(local("u-stale", 2000));
        db.insertTransaction(local("u-fresh", 2000));

        // u-stale: the remote updatedAt 3000 is later than the local 2000, so the remote row wins:
        // amount 999, no longer dirty.
        db.applyRemote(remote("u-stale", 3000, 999));
        // u-fresh: the remote 1500 is earlier than the local 2000, so the local amount 100 stays
        // and the row stays dirty.
        db.applyRemote(remote("u-fresh", 1500, 777));

        Transaction overwritten = db.getTransactionByUuid("u-stale");
        assertEquals(999, overwritten.amount);
        assertFalse(overwritten.dirty);
        Transaction kept = db.getTransactionByUuid("u-fresh");
        assertEquals(100, kept.amount);
        // Only the locally newer row is still waiting to be pushed.
        assertEquals(1, db.dirtyTransactions().size());
        assertEquals("u-fresh", db.dirtyTransactions().get(0).uuid);
    }

    private static Transaction local(String uuid, long updatedAt) {
        Transaction t = new Transaction();
        t.uuid = uuid;
        t.amount = 100;
        t.updatedAt = updatedAt;
        t.dirty = true;
        return t;
    }

    private static Transaction remote(String uuid, long updatedAt, long amount) {
        Transaction t = local(uuid, updatedAt);
        t.amount = amount;
        t.dirty = false;
        return t;
    }

    @Test
    public void serverUrlRepairsLegacyAddressOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Settings s = new Settings(app);
        // A legacy address without scheme, with a trailing slash, is read back as the default
        // server.
        s.setServerUrl("old-server.example:8443/");
        assertEquals(Settings.DEFAULT_SERVER, s.serverUrl());
        // The migration flag reports true once, then resets; a new Settings still reads the
        // repaired address.
        assertTrue(s.consumeServerMigrated());
        assertFalse(s.consumeServerMigrated());
        assertEquals(Settings.DEFAULT_SERVER, new Settings(app).serverUrl());
        assertEquals("https://ledger.mine.example", Settings.normalizeServer(" ledger.mine.example// "));
    }
}
