/*
 * Robolectric tests of the home menu and the settings screens, each starting from the splash with
 * a fresh registration of the seed agent. The helpers chain: home registers and waits for the data
 * update, and menu taps an entry and opens the screen it started. settings is the settings screen
 * reached through both. Results are checked on the screen, in App.storage and on the server's
 * agent record.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.WebServiceClient;
import server.Agent;

import com.ralrofen.mobile.nc.app.web.Crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home menu, settings, password change, profile, sharing, code requests and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The seed agent's login and password, used for the registration in home and for later checks.
     */
    static final String LOGIN = "777000001", PASSWORD = "12345678";

    @Before
    public void setUp() {
        Flow.server();
    }

    /** From the app's start: registers the seed agent and returns the home screen once its data update ended. */
    static MainActivity home() throws Exception {
        Flow.open(SplashActivity.class);
        // The splash on an unregistered device starts the registration screen, which is opened
        // from its intent.
        Activity register = Flow.open(Flow.next());
        Flow.type(register, R.id.txt_userid, LOGIN);
        Flow.type(register, R.id.txt_pincode, PASSWORD);
        Flow.click(register, R.id.btn_save);
        // A successful save starts MainActivity2, which is opened here as a MainActivity.
        MainActivity home = Flow.open(Flow.nextOf(MainActivity2.class));
        Flow.until(() -> !WebServiceClient.repository.isRunning()); // the data update after the login
        return home;
    }

    /**
     * Taps entry on screen and opens the activity the tap started.
     */
    static <T extends Activity> T menu(Activity screen, int entry) throws Exception {
        Flow.click(screen, entry);
        return Flow.open(Flow.next());
    }

    static SettingActivity settings() throws Exception {
        return menu(home(), R.id.menu_settings);
    }

    static Intent startAgain() {
        // Clears queued starts first, so the intent returned is the one the new splash started.
        shadowOf(Flow.app()).clearNextStartedActivities();
        Flow.open(SplashActivity.class);
        return Flow.next();
    }

    static void confirmDialog() {
        // Accepts the most recently shown dialog through its btn_ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void switchesPersistAndAutoLoginDecidesTheNextStart() throws Exception {
        SettingActivity settings = settings();
        // One click per switch must turn all four stored settings on.
        for (int id : new int[] {R.id.query_switch, R.id.sound_switch, R.id.adver_switch, R.id.loginDir_switch})
            Flow.click(settings, id);
        assertTrue(App.storage.getBoolean("QueryVal") && App.storage.getBoolean("SoundVal")
                && App.storage.getBoolean("AdsVal") && App.storage.getBoolean("LoginVal"));
        // A new settings screen reads the stored values back, and with LoginVal on, the next start
        // goes straight home.
        SettingActivity again = Flow.open(SettingActivity.class);
        assertTrue(((SwitchCompat) again.findViewById(R.id.sound_switch)).isChecked());
        assertEquals(again.getString(R.string.act_checked), ((TextView) again.findViewById(R.id.logDir_text)).getText().toString());
        assertEquals(MainActivity2.class.getName(), startAgain().getComponent().getClassName());

        // Turning auto-login off sends the next start to the login screen.
        Flow.click(again, R.id.loginDir_switch);
        assertFalse(App.storage.getBoolean("LoginVal"));
        assertEquals(LogInActivity.class.getName(), startAgain().getComponent().getClassName());
    }

    @Test
    public void changesOwnPasswordAndTheNewOneLogsIn() throws Exception {
        Activity screen = menu(settings(), R.id.changebtn);
        View old = screen.findViewById(R.id.txt_oldpin);
        Flow.type(screen, R.id.txt_oldpin, "wrong123");
        // The old password is checked when its field loses focus, so the listener is called by
        // hand: a wrong password disables save and the right one enables it.
        old.getOnFocusChangeListener().onFocusChange(old, false);
        assertFalse(screen.findViewById(R.id.btn_save).isEnabled());
        Flow.type(screen, R.id.txt_oldpin, PASSWORD);
        old.getOnFocusChangeListener().onFocusChange(old, false);
        assertTrue(screen.findViewById(R.id.btn_save).isEnabled());
        Flow.type(screen, R.id.txt_newpin, PASSWORD);
        // A new password equal to the old one is refused with act_no_changed_pw.
        Flow.click(screen, R.id.btn_save);
        assertTrue(Flow.dialogText().contains(screen.getString(R.string.act_no_changed_pw)));
        Flow.type(screen, R.id.txt_newpin, "newpass99");
        Flow.type(screen, R.id.txt_confpin, "newpass99");
        Flow.click(screen, R.id.btn_save);
        // After confirming, the app restarts at the splash, and the new password is stored both on
        // the server and locally.
        confirmDialog();
        assertEquals(SplashActivity.class.getName(), Flow.next().getComponent().getClassName());
        assertEquals("newpass99", Flow.server.agent(LOGIN).password);
        assertEquals("newpass99", App.storage.get("password"));

        // The restarted app lands on the login screen, where the new password logs in.
        Activity login = Flow.open(startAgain());
        assertTrue(login instanceof LogInActivity);
        Flow.type(login, R.id.txt_pincode, "newpass99");
        Flow.click(login, R.id.btn_save);
        assertEquals(MainActivity2.class.getName(), Flow.next().getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        Activity screen = menu(settings(), R.id.changebtn);
        // The focus check is not run here, so the confirmed request gets the server's refusal and
        // the password stays as it was.
        Flow.type(screen, R.id.txt_oldpin, "99999999");
        Flow.type(screen, R.id.txt_newpin, "newpass99");
        Flow.type(screen, R.id.txt_confpin, "newpass99");
        Flow.click(screen, R.id.btn_save);
        confirmDialog();
        Flow.until(() -> Flow.dialogText().contains("غير صحيح"));
        assertEquals(PASSWORD, Flow.server.agent(LOGIN).password);
    }

    @Test
    public void profileIsShownAndAnEditIsSavedOnTheServer() throws Exception {
        Activity profile = menu(settings(), R.id.personal_info);
        TextView name = profile.findViewById(R.id.txt_name), email = profile.findViewById(R.id.txt_email);
        // The profile loads asynchronously; a filled email field marks the load as done.
        Flow.until(() -> email.getText().length() > 0);
        assertEquals("مركز الأمانة للاتصالات", name.getText().toString());
        assertEquals("777000001", ((TextView) profile.findViewById(R.id.txt_mobile)).getText().toString());
        Flow.type(profile, R.id.txt_email, "agent@example.com");
        assertTrue(profile.findViewById(R.id.btn_save).isEnabled());
        Flow.click(profile, R.id.btn_save);
        Agent agent = Flow.server.agent(LOGIN);
        Flow.until(() -> "agent@example.com".equals(agent.email));
        Flow.until(() -> Flow.dialogText().contains(profile.getString(R.string.success_proc)));
        // Only the email changed on the server; the telephone keeps its earlier value.
        assertEquals("01444555", agent.telephone);
        Flow.type(profile, R.id.txt_name, "مركز الأمانة");
        assertTrue(profile.findViewById(R.id.btn_save).isEnabled()); // the name alone is an edit too
    }

    @Test
    public void sharesTheDeviceNumberAndACardNumber() throws Exception {
        Activity share = menu(settings(), R.id.send_num_signal);
        // The share screen shows the device serial and shares it through a chooser whose inner
        // intent carries the serial as text.
        assertEquals(Crypto.deviceSerial, ((TextView) share.findViewById(R.id.txt_share_info)).getText().toString());
        Flow.click(share, R.id.btn_Share);
        Intent sheet = Flow.next();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertEquals(Crypto.deviceSerial, ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // With pendingShare set and a CardNum extra, the same screen shares the card number
        // instead.
        SharePhoneInfo.pendingShare = true;
        Activity card = Flow.open(new Intent(Flow.app(), SharePhoneInfo.class).putExtra("CardNum", "5566778899"));
        Flow.click(card, R.id.btn_Share);
        assertEquals("5566778899", ((Intent) Flow.next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void activationCodeForThisDeviceSetsANewPassword() throws Exception {
        Activity request = menu(settings(), R.id.enable_device);
        // The device request shows the serial; submitting opens ChangePass, where the server's
        // reset code is typed as the old password.
        assertEquals(Crypto.deviceSerial, ((TextView) request.findViewById(R.id.txt_requst_Iduser)).getText().toString());
        Flow.click(request, R.id.btn_submit);
        Intent next = Flow.next();
        assertEquals(ChangePass.class.getName(), next.getComponent().getClassName());
        Agent agent = Flow.server.agent(LOGIN);
        Activity change = Flow.open(next);
        Flow.type(change, R.id.txt_oldpin, agent.resetCode);
        Flow.type(change, R.id.txt_newpin, "devpass77");
        Flow.type(change, R.id.txt_confpin, "devpass77");
        Flow.click(change, R.id.btn_save);
        Flow.until(() -> "devpass77".equals(agent.password));
    }

    @Test
    public void smsCodeRequestNamesTheAccount() throws Exception {
        Activity request = menu(settings(), R.id.send_num_sms);
        // The SMS request shows the login and passes it on as userId, after which the server holds
        // a six-digit reset code.
        assertEquals(LOGIN, ((TextView) request.findViewById(R.id.txt_requst_Iduser)).getText().toString());
        Flow.click(request, R.id.btn_submit);
        Intent next = Flow.next();
        assertEquals(LOGIN, next.getStringExtra("userId"));
        assertTrue(Flow.server.agent(LOGIN).resetCode.matches("\\d{6}"));
    }

    @Test
    public void aboutShowsTheProviderTextSyncedAtFirstStart() throws Exception {
        AboutActivity about = menu(home(), R.id.menu_about);
        WebView web = about.findViewById(R.id.iweb_view1);
        // The About page shows text synced from the server during the first start.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("نقطة كاش"));
    }

    @Test
    public void homeMenuOpensSubscribe() throws Exception {
        // The subscribe entry opens a screen titled with lyt_subscribe_title.
        Activity subscribe = menu(home(), R.id.menu_subscribe);
        assertEquals(subscribe.getString(R.string.lyt_subscribe_title),
                ((TextView) subscribe.findViewById(R.id.title_text)).getText().toString());
    }
}
