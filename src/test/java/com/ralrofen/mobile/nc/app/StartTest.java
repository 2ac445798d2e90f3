/*
 * Tests first start, registration, login, password changes and session errors, each against a
 * fresh server from setUp. The helper register drives the registration screen and returns the next
 * intent, and rows counts the rows of a local table, so tests can check both the screen the app
 * moves to and what it stored locally and on the server. Several tests chain steps: they register
 * first, then reopen SplashActivity to see which screen a registered agent gets.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.database.Cursor;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.WebServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** First start, registration, login, password change, forgotten password and the data update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Flow.server();
    }

    /** Registers the agent through the registration screen and returns the screen opened after LogIn2. */
    public static Intent register(String login, String password) {
        RegisterActivity screen = Flow.open(RegisterActivity.class);
        Flow.type(screen, R.id.txt_userid, login);
        Flow.type(screen, R.id.txt_pincode, password);
        Flow.click(screen, R.id.btn_save);
        // Returns the intent the save button started without opening it; callers open it or read
        // its class.
        return Flow.next();
    }

    static int rows(String table) {
        // The table name is joined into the SQL, so callers pass only fixed table names.
        Cursor cu = WebServiceClient.repository.runQuery("SELECT * FROM " + table);
        try {
            return cu.getCount();
        } finally {
            // Closing in finally releases the cursor even when getCount throws.
            cu.close();
        }
    }

    @Test
    public void firstStartSyncsSettingsAndOpensRegistration() {
        Flow.open(SplashActivity.class);
        Intent next = Flow.next();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The splash screen moves on to registration while the settings sync goes on, so the test
        // waits for the About field before checking the service numbers and the States and
        // Governory tables.
        Flow.until(() -> WebServiceClient.repository.getCustomerInfoField("About") != null);
        assertTrue(WebServiceClient.repository.getCustomerInfoField("CustomerServiceNumbers").contains("777888999"));
        assertTrue(rows("States") > 0 && rows("Governory") > 0);
    }

    @Test
    public void registeringLogsInAndFillsTheReferenceTables() {
        Intent home = register("777000001", "12345678");
        assertEquals(MainActivity2.class.getName(), home.getComponent().getClassName());
        // Login leaves the server's balance of 50000 in WebAPIAsync.balance and the agent's key in
        // local storage.
        assertEquals("50000", WebAPIAsync.balance);
        assertEquals(Flow.server.agent("777000001").encKey, App.storage.get("ENCKEY"));
        // The reference tables are filled after the home intent is issued, so the test waits for
        // the repository to go idle first.
        Flow.until(() -> !WebServiceClient.repository.isRunning());
        assertTrue(rows("Operators") > 0);
        assertTrue(rows("PricePlanDetails") > 0);
        assertTrue(rows("ListCode") > 0);
        MainActivity main = Flow.open(home);
        assertTrue(Flow.texts(main.getWindow().getDecorView()).contains("50000"));
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndEmptyIsRefused() {
        RegisterActivity screen = Flow.open(RegisterActivity.class);
        Flow.type(screen, R.id.txt_userid, "777000001");
        // An empty password is refused on the screen itself; a wrong one reaches the server, whose
        // message is shown while the screen stays open and the server's agent record gets no key.
        Flow.click(screen, R.id.btn_save);
        assertTrue(Flow.dialogText().contains(screen.getString(R.string.act_saveerror)));
        Flow.type(screen, R.id.txt_pincode, "99999999");
        Flow.click(screen, R.id.btn_save);
        Flow.until(() -> Flow.dialogText().contains("كلمة المرور غير صحيحة"));
        assertFalse(screen.isFinishing());
        assertEquals(null, Flow.server.agent("777000001").encKey);
    }

    @Test
    public void registeredAgentWithoutAutoLoginLogsInAgain() {
        register("777000001", "12345678");
        // Once registered, a new start leads to the login screen.
        Flow.open(SplashActivity.class);
        Intent login = Flow.next();
        assertEquals(LogInActivity.class.getName(), login.getComponent().getClassName());
        LogInActivity screen = Flow.open(login);
        Flow.click(screen, R.id.btn_save);
        assertTrue(Flow.dialogText().contains(screen.getString(R.string.act_saveerror)));
        // The server balance changes before the second login, and reading 42000 afterwards shows
        // the balance is fetched at login, not carried over from registration.
        Flow.server.agent("777000001").balance = 42000;
        Flow.type(screen, R.id.txt_pincode, "12345678");
        Flow.click(screen, R.id.btn_save);
        assertEquals(MainActivity2.class.getName(), Flow.next().getComponent().getClassName());
        assertEquals("42000", WebAPIAsync.balance);
    }

    @Test
    public void forcedPasswordChangeSavesTheNewPasswordAndRestarts() {
        // Agent 777000002 must change the password, so registration leads to PasswordActivity.
        Intent change = register("777000002", "87654321");
        assertEquals(PasswordActivity.class.getName(), change.getComponent().getClassName());
        PasswordActivity screen = Flow.open(change);
        Flow.type(screen, R.id.txt_oldpin, "87654321");
        Flow.type(screen, R.id.txt_newpin, "11112222");
        Flow.type(screen, R.id.txt_confpin, "11112222");
        Flow.click(screen, R.id.btn_save);
        // Clicking OK on the result dialog leads to the exit counted by ExitTrap; afterwards the
        // server and local storage both hold the new password, the flag is cleared and
        // SplashActivity is started next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Flow.until(() -> Flow.ExitTrap.exits > 0);
        assertEquals("11112222", Flow.server.agent("777000002").password);
        assertFalse(Flow.server.agent("777000002").mustChange);
        assertEquals("11112222", App.storage.get("password"));
        assertEquals(SplashActivity.class.getName(), Flow.next().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeAndSignUpOpensTheRequestPage() {
        RegisterActivity register = Flow.open(RegisterActivity.class);
        Flow.click(register, R.id.btn_sign_up);
        assertEquals(SubscribeActivity.class.getName(), Flow.next().getComponent().getClassName());
        Flow.click(register, R.id.btn_forget_pass);
        RequstCode request = Flow.open(Flow.next());
        Flow.type(request, R.id.txt_requst_Iduser, "777000001");
        Flow.click(request, R.id.btn_submit);
        Intent change = Flow.next();
        assertEquals(ChangePass.class.getName(), change.getComponent().getClassName());
        ChangePass screen = Flow.open(change);
        // "000000" is a wrong code; the code the server issued for the agent is then typed, after
        // which the server holds the new password.
        Flow.type(screen, R.id.txt_oldpin, "000000");
        Flow.type(screen, R.id.txt_newpin, "55556666");
        Flow.type(screen, R.id.txt_confpin, "55556666");
        Flow.click(screen, R.id.btn_save);
        Flow.until(() -> Flow.dialogText().contains("رمز التحقق غير صحيح"));
        Flow.type(screen, R.id.txt_oldpin, Flow.server.agent("777000001").resetCode);
        Flow.click(screen, R.id.btn_save);
        Flow.until(() -> "55556666".equals(Flow.server.agent("777000001").password));
        assertEquals("55556666", register("777000001", "55556666") == null ? "" : WebAPIAsync.tokenKey);
    }

    @Test
    public void sessionErrorsSendToLoginOrRestart() {
        register("777000001", "12345678");
        // With the password changed on the server, logging in with the saved one fails and the app
        // stays on the login screen.
        Flow.server.agent("777000001").password = "changed1";
        Flow.open(SplashActivity.class);
        LogInActivity screen = Flow.open(Flow.nextOf(LogInActivity.class));
        Flow.type(screen, R.id.txt_pincode, "12345678");
        Flow.click(screen, R.id.btn_save);
        Flow.nextOf(LogInActivity.class);
        // With the agent revoked, the next login attempt leads to an exit, and the saved Pass_Key
        // is cleared to an empty string.
        Flow.server.agent("777000001").revoked = true;
        WebAPIAsync.saveEncryptedPref(screen, "Pass_Key", "saved");
        Flow.click(screen, R.id.btn_save);
        Flow.until(() -> Flow.ExitTrap.exits > 0);
        assertEquals("", WebAPIAsync.readEncryptedPref(screen, "Pass_Key"));
    }
}
