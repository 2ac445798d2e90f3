/*
 * Robolectric tests for what server-side events do in the app. The events are a deposit or notice
 * sent through server.SettingsOps, a OneSignal push delivered by push(), a setting update, and a
 * push handed to MyNotificationExtenderService. Each test reaches the home screen through
 * SettingsTest.home(), then checks the repository's stored notifications via stored(), the static
 * WebAPIAsync.balance, the tables of the two notification screens, or the notification posted to
 * NotificationManager. setUp nulls the static NotificationActivityAction.notifications, so the
 * five entries counted in eachNotificationTypeTakesItsBranch come only from that test's pushes.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;

import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.util.WebServiceClient;
import server.SettingsOps;
import server.Store;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications from the server through the OneSignal stand-in, and their lists. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static final String LOGIN = SettingsTest.LOGIN;

    @Before
    public void setUp() {
        Flow.server();
        NotificationActivityAction.notifications = null;
    }

    /**
     * Builds the additional-data JSON with type, sender and date and appends more inside the
     * braces, so more must be empty or start with a comma, as every caller's does. It passes open
     * to handleNotification to tell whether the push was tapped. It then idles the main looper so
     * the handling posted there has run before the caller asserts.
     */
    static void push(String type, String body, String more, boolean open) {
        OneSignal.handleNotification("إشعار " + type, body, "{\"NotificationType\":\"" + type
                + "\",\"NotificationSender\":\"الإدارة\",\"NotificationDate\":\"2026/12/10 10:00\"" + more + "}", open);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All stored notifications as one string; the tests only search it with contains, so the order
     * and format of entries are not checked.
     */
    static String stored() {
        return WebServiceClient.repository.getNotifications();
    }

    @Test
    public void depositOnTheServerChangesTheHomeBalance() throws Exception {
        SettingsTest.home();
        SettingsOps.deposit(LOGIN, 2500);
        // The starting balance 50000 plus the 2500 deposit gives 52500; Flow.until is needed
        // because the new balance reaches the home view only after the server's push is handled.
        Flow.until(() -> MainActivity.userBalanceView.getText().toString().contains("52500"));
        assertEquals("52500", WebAPIAsync.balance);
        List<Store.Operation> ops = Flow.server.store().operations;
        // The deposit is the last operation the server recorded.
        assertEquals("DEPOSIT", ops.get(ops.size() - 1).trans);
        assertTrue(stored().contains("52500"));
    }

    @Test
    public void noticeIsListedOpenedCopiedAndShared() throws Exception {
        MainActivity home = SettingsTest.home();
        SettingsOps.notice(LOGIN, "صيانة", "سيتوقف النظام للصيانة الساعة 12");
        assertTrue(stored().contains("سيتوقف النظام"));

        // Clears activities started earlier, so Flow.next() returns the one opened by the tapped
        // push and not one left from reaching the home screen.
        shadowOf(Flow.app()).clearNextStartedActivities();
        push("0", "خصم 5% على الباقات", ",\"UserID\":\"" + LOGIN + "\"", true);
        Intent opened = Flow.next();
        assertEquals(NotificationActivityAction.class.getName(), opened.getComponent().getClassName());
        NotificationActivityAction list = Flow.open(opened);
        TableLayout table = list.findViewById(R.id.tableMessage);
        // Two rows: the notice sent through SettingsOps and the pushed offer. Row 0 is the offer,
        // as the copy and share assertions below show.
        Flow.until(() -> table.getChildCount() == 2);
        View row = table.getChildAt(0);
        row.findViewById(R.id.Notify_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) Flow.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("خصم 5% على الباقات", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row.findViewById(R.id.Notify_share).performClick();
        Intent sheet = Flow.next();
        // Sharing starts a chooser whose EXTRA_INTENT wraps the send intent, and the notification
        // body travels there as EXTRA_TEXT.
        assertEquals("خصم 5% على الباقات", ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        row.performClick();
        assertTrue(Flow.dialogText().contains("خصم 5%"));

        NotificationActivity stock = SettingsTest.menu(home, R.id.menu_notifications);
        TableLayout rows = stock.findViewById(R.id.tableMessage);
        Flow.until(() -> rows.getChildCount() == 2);
        // In the stock list, row 0 is the notice. Ticking chk_hide and then closing removes it
        // from storage, while the offer stays, as the two assertions after the close check.
        rows.getChildAt(0).findViewById(R.id.chk_hide).performClick();
        Flow.click(stock, R.id.btn_close);
        assertFalse(stored().contains("سيتوقف النظام"));
        assertTrue(stored().contains("خصم 5%"));
    }

    @Test
    public void providerUpdateRunsTheDataUpdateAndTheSettingsSync() throws Exception {
        MainActivity home = SettingsTest.home();
        SettingsOps.updateSetting("About", "<html><body>نسخة جديدة من التطبيق</body></html>");
        Flow.until(() -> WebServiceClient.repository.getCustomerInfoField("About").contains("نسخة جديدة"));
        // Waits for the sync counter to reach 13 and the repository to be idle, so the settings
        // sync has finished before AboutActivity loads the About field into its WebView.
        Flow.until(() -> WebServiceClient.repository.getSyncNum() == 13 && !WebServiceClient.repository.isRunning());
        AboutActivity about = SettingsTest.menu(home, R.id.menu_about);
        assertTrue(shadowOf((WebView) about.findViewById(R.id.iweb_view1)).getLastLoadData().data.contains("نسخة جديدة"));
    }

    @Test
    public void eachNotificationTypeTakesItsBranch() throws Exception {
        SettingsTest.home();
        push("0", "رسالة إدارية", ",\"UserID\":\"" + LOGIN + "\"", false);
        // A type 3 push for another agent's ID leaves this agent at 50000; only the one addressed
        // to LOGIN sets the balance, to 48000, in both WebAPIAsync.balance and the home view.
        push("3", "رصيد وكيل آخر", ",\"UserID\":\"777000002\",\"Balance\":\"999\"", false);
        assertEquals("50000", WebAPIAsync.balance);
        push("3", "رصيدك الجديد", ",\"UserID\":\"" + LOGIN + "\",\"Balance\":\"48000\"", false);
        assertEquals("48000", WebAPIAsync.balance);
        assertTrue(MainActivity.availBalanceView.getText().toString().contains("48000"));
        push("4", "إلغاء طلب", ",\"OID\":\"55\",\"Status\":\"2\"", false);
        push("10", "تحديث البيانات", "", false);
        String saved = stored();
        for (String body : new String[] {"رسالة إدارية", "رصيد وكيل آخر", "رصيدك الجديد", "إلغاء طلب"})
            assertTrue(body, saved.contains(body));
        // The type 10 push is not saved in storage, yet all five pushes, including it, are counted
        // in NotificationActivityAction.notifications.
        assertFalse(saved.contains("تحديث البيانات"));
        assertEquals(5, NotificationActivityAction.notifications.size());
        // Ends the test only once the repository is idle, so no repository work from these pushes
        // is still running afterwards.
        Flow.until(() -> !WebServiceClient.repository.isRunning());
    }

    @Test
    public void extenderShowsThePushWithTheListAsItsTarget() {
        Intent push = new Intent(Flow.app(), MyNotificationExtenderService.class).putExtra("title", "عرض")
                .putExtra("body", "خصم 5%").putExtra("additionalData", "{\"NotificationType\":\"0\"}");
        // The service is created and started directly with the push extras. The posted
        // notification must carry the body as its text, a large icon, and a content intent aimed
        // at NotificationActivityAction.
        Robolectric.buildService(MyNotificationExtenderService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) Flow.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("خصم 5%", shadowOf(shown).getContentText().toString());
        assertNotNull(shown.getLargeIcon());
        assertEquals(NotificationActivityAction.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
