/*
 * Robolectric tests of the rules under start, login and data update: token encryption, the table
 * format of server replies, the splash screen's routing, and the sync-number check of
 * ParamSynchronizer.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ParamSynchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the start, login and data update rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    @Before
    public void setUp() {
        Flow.server();
    }

    @Test
    public void tokensRoundTripWithTheSettingsKeyAndOnlyWithIt() throws Exception {
        Flow.app();
        // A token made with an empty key decrypts with a null key, and one made with a user key
        // differs from it and decrypts only with that key.
        String token = Crypto.encrypt("12345678#1#LogIn2#ابc", "");
        assertTrue(token.endsWith("\n"));
        assertEquals("12345678#1#LogIn2#ابc", Crypto.decrypt(token, null));
        String userToken = Crypto.encrypt("x#2", "ENCKEY12");
        assertNotEquals(token, userToken);
        assertEquals("x#2", Crypto.decrypt(userToken, "ENCKEY12"));
        // A wrong key must not give the text back; a padding failure counts as a refusal too.
        try {
            assertNotEquals("x#2", Crypto.decrypt(userToken, ""));
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void parseTableSplitsRowsAndFields() {
        // Fields split on "$$" or "@" and rows split on ",,", so the string yields two rows of
        // three fields.
        assertArrayEquals(new String[][]{{"1", "a", "x"}, {"2", "b", "y"}},
                WebAPIAsync.ParseTable("1$$a$$x,,2@b@y"));
    }

    @Test
    public void splashRoutesByRegistrationNetworkAndAutoLogin() {
        StartTest.register("777000001", "12345678");
        ConnectivityManager cm = (ConnectivityManager) Flow.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both networks cleared and LoginVal unset, the splash goes to the login screen; with
        // LoginVal true it goes straight home.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Flow.open(SplashActivity.class);
        assertEquals(LogInActivity.class.getName(), Flow.next().getComponent().getClassName());
        App.storage.putBoolean("LoginVal", true);
        Flow.open(SplashActivity.class);
        assertEquals(MainActivity2.class.getName(), Flow.next().getComponent().getClassName());
    }

    @Test
    public void dataUpdateFetchesTablesOnlyWhenTheSyncNumberChanges() {
        StartTest.register("777000001", "12345678");
        Flow.until(() -> !app.util.WebServiceClient.repository.isRunning());
        int operators = StartTest.rows("Operators");
        server.Store.Table table = Flow.server.store().tables.get("OPERATORS");
        // A new row and a higher table version alone leave the local table unchanged; only a new
        // sync number makes the next sync fetch it.
        table.rows.add("9!!شركة تجريبية!!1!!^79[0-9]{7}$!!9!!79");
        table.version++;
        new ParamSynchronizer(null).startSync(false);
        assertEquals(operators, StartTest.rows("Operators"));
        Flow.server.store().syncNumber = "13";
        new ParamSynchronizer(null).startSync(false);
        assertEquals(operators + 1, StartTest.rows("Operators"));
    }
}
