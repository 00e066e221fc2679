package net.miridor.miridorCheckin.android.androidNotifications.accountsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Looper;

import java.time.Duration;

import host.ShadowContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    @Test
    public void syncIsFinishedOnceTheRequestedSyncHasRunAndThenNamesTheAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType("com.android.contacts", "com.google", true, true)});
        ContentResolver.setIsSyncable(account, "com.android.contacts", 1);

        assertTrue(AccountSync.requestSync(app));
        assertFalse(AccountSync.isSyncFinished(app));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowContentResolver.RUN_MS));
        assertTrue(AccountSync.isSyncFinished(app));
        assertEquals("<br/> - GMail;", AccountSync.getRegisteredAccountsListMessage());
    }
}
