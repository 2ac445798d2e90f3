/*
 * Drives the remittance screens end to end under Robolectric against a local fake server, and logs
 * in before each test. Each test fills views through Flow helpers and taps submit. It then waits
 * with Flow.until for a dialog text or a store change, and checks the server's Store records, the
 * agent balance and screen labels. Pay-out and deposit tests attach pictures through
 * pickFromGallery, which answers the chooser with a generated JPEG, runs the real
 * CropImageActivity and feeds its result back to the screen.
 */
package com.ralrofen.mobile.nc.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrofen.mobile.nc.app.Reports.AccountRepActivity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_MoneyActivity;
import com.ralrofen.mobile.nc.app.sim_Service.OSR_Muttareb_MoneyActivity;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import app.util.WebServiceClient;
import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remittances: send, pay out with ID pictures, deposit notice; fee, picture and crop rules. */
@RunWith(RobolectricTestRunner.class)
public class RemittanceTest {
    /**
     * Typed as the beneficiary on both the send and pay-out screens and stored by sent(), so a
     * pay-out's name agrees with the seeded remittance.
     */
    static final String BENF = "محمد علي أحمد صالح";
    /**
     * Server-side account of the logged-in user; the assertions assume it starts at 50000, e.g.
     * payOutOfWrongCodeIsNotConfirmed expects 50000 after a refused request.
     */
    Agent agent;

    /**
     * Registers with user id and PIN, then blocks until the main screen has been started and the
     * repository has loaded its lists.
     */
    @Before
    public void logIn() throws Exception {
        Flow.server();
        agent = Flow.server.agent("777000001");
        Flow.open(SplashActivity.class);
        RegisterActivity register = Flow.open(Flow.next());
        Flow.type(register, R.id.txt_userid, "777000001");
        Flow.type(register, R.id.txt_pincode, "12345678");
        Flow.click(register, R.id.btn_save);
        // getNextStartedActivity consumes one queued intent per call, so polling steps past the
        // earlier screens until MainActivity2's intent appears.
        Flow.until(() -> { Intent i = shadowOf(Flow.app()).getNextStartedActivity(); return i != null && i.getComponent().getClassName().equals(MainActivity2.class.getName()); });
        // Waits until the repository is idle and holds REMMRECITEMOP items, so every test starts
        // with that data loaded.
        Flow.until(() -> !WebServiceClient.repository.running && !WebServiceClient.repository.getListItemsByType("REMMRECITEMOP").isEmpty());
    }

    // ---- send ----

    @Test
    public void sendShowsFeeThenCodeAndLowersBalance() {
        RemmittanceSendActivity screen = openSend();
        fillSend(screen, "20000");
        Flow.click(screen, R.id.btn_submit);
        // The fee is quoted before anything is sent: for 20000 the dialog names a 300 deduction,
        // and only confirm() sends the request.
        Flow.until(() -> Flow.dialogText().contains("سوف يتم خصم مبلغ 300 ريال"));
        confirm();
        Flow.until(() -> !Flow.server.store().remittances.isEmpty());
        Store.Remittance r = Flow.server.store().remittances.values().iterator().next();
        Flow.until(() -> Flow.dialogText().contains("تم تنفيذ العملية بنجاح"));
        // Amount plus fee leaves the account: 50000 - (20000 + 300) = 29700, the figure the
        // balance label must show afterwards.
        assertEquals(50000 - 20300, agent.balance, 0);
        assertEquals(BENF, r.benfName);
        // Spinner position 0 picked in fillSend is stored as network "1".
        assertEquals("1", r.network);
        assertTrue(Flow.texts(screen.balanceLabel).contains("29700"));
    }

    @Test
    public void sendUnderMinimumIsRefused() {
        RemmittanceSendActivity screen = openSend();
        fillSend(screen, "500");
        Flow.click(screen, R.id.btn_submit);
        // Checked without Flow.until because the minimum of 1000 is enforced on the screen; the
        // empty operations list shows no request reached the server.
        assertTrue(Flow.dialogText().contains("يجب ان لا يقل مبلغ الحوالة عن 1000"));
        assertTrue(Flow.server.store().operations.isEmpty());
    }

    @Test
    public void feeFollowsAmountTierAndNetwork() {
        // Raises both the server balance and the client's cached WebAPIAsync.balance, so neither
        // limits the 1,500,000 attempt below.
        agent.balance = 3000000;
        WebAPIAsync.balance = "3000000";
        RemmittanceSendActivity screen = openSend();
        fillSend(screen, "150000");
        Flow.click(screen, R.id.btn_submit);
        // A higher tier gives a higher fee: 150000 is quoted 700, against 300 for 20000.
        Flow.until(() -> Flow.dialogText().contains("سوف يتم خصم مبلغ 700 ريال"));
        // Cancelling the fee dialog leaves the screen filled, so only the amount is retyped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Flow.type(screen, R.id.txt_remmit_amount, "1500000");
        Flow.click(screen, R.id.btn_submit);
        // The over-limit amount passes the local checks and is refused by the server with code 25,
        // and no remittance is stored.
        Flow.until(() -> Flow.dialogText().contains("(25): المبلغ يتجاوز الحد الأعلى"));
        assertTrue(Flow.server.store().remittances.isEmpty());
    }

    // ---- pay out ----

    @Test
    public void payOutWithTwoIdPicturesCreditsAgent() throws Exception {
        Store.Remittance r = sent("4455667788", 30000);
        RemmittanceRecieverActivity screen = openPayOut(r.number);
        Flow.click(screen, R.id.sim_btn_image);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // A gallery result pointing at a file that does not exist, so the crop step fails.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere.jpg"))));
        CropImageActivity failed = startedCrop(screen);
        // Hands the failed crop result back; the screen shows a "Cropping failed" toast and keeps
        // frontBitmap null.
        shadowOf(screen).receiveResult(failed.getIntent(), shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cropping failed: java.io"));
        assertNull(field(screen, "frontBitmap"));
        // Permissions are granted before the camera tap so the capture intent is started right
        // away.
        shadowOf(Flow.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Flow.click(screen, R.id.sim_btn_camera);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera intent names an output URI, so the shot is served from that URI and the
        // result carries no data intent.
        shadowOf(screen.getContentResolver()).registerInputStream(shot, new FileInputStream(picture(1200, 900)));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndReturn(screen);
        pickFromGallery(screen, R.id.sim_btn_image);
        // After the camera picture and a gallery picture, the second face card becomes visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sim_btn_pers_face2).getVisibility());

        Flow.click(screen, R.id.btn_submit);
        Flow.until(() -> Flow.dialogText().contains("سوف يتم سحب الحوالة من حسابك"));
        confirm();
        Flow.until(() -> r.paidBy != null);
        // Paying out credits the agent with the remittance amount: 50000 + 30000 = 80000.
        assertEquals(50000 + 30000, agent.balance, 0);
        Store.Operation op = Flow.server.store().operations.get(0);
        // Same value as the operationToken set in openPayOut.
        assertEquals("76", op.trans);
        // Both ID pictures are stored under the operation's id.
        assertEquals(2, Flow.server.store().pictures.get(op.id).size());
        Flow.until(() -> Flow.texts(screen.balanceLabel).contains("80000"));
        while (shadowOf(Flow.app()).getNextStartedActivity() != null) ;
        AccountRepActivity s = ReportsTest.fromReports(R.id.btn_reports);
        Flow.click(s, R.id.btn_search);
        String html = ReportsTest.viewerHtml();
        // The account report shows the opening 50000, then closing totals of 30000 credit, 0 debit
        // and 80000 balance.
        assertTrue(html, html.contains("<td>الرصيد الافتتاحي</td><td></td><td></td><td>50000</td>"));
        assertTrue(html, html.contains("<th>الرصيد الختامي</th><th>30000</th><th>0</th><th>80000</th>"));
    }

    @Test
    public void payOutOfWrongCodeIsNotConfirmed() {
        Store.Remittance r = sent("4455667788", 30000);
        // A number other than the seeded 4455667788, so the server answers with code 31.
        RemmittanceRecieverActivity screen = openPayOut("1111111111");
        pickFromGallery(screen, R.id.sim_btn_image);
        Flow.click(screen, R.id.btn_submit);
        Flow.until(() -> Flow.dialogText().contains("(31): رقم الحوالة غير صحيح"));
        // After the refusal, submit is enabled again, the balance is untouched and the remittance
        // stays unpaid.
        assertTrue(screen.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(50000, agent.balance, 0);
        assertNull(r.paidBy);
    }

    // ---- deposit notice ----

    @Test
    public void depositNoticeRecordsAmountItemsAndPicture() {
        OSR_Muttareb_MoneyActivity screen = Flow.open(OSR_Muttareb_MoneyActivity.class);
        Flow.type(screen, R.id.txt_remmit_no, "99887766");
        Flow.type(screen, R.id.txt_remmit_amount_mut, "30000");
        ListView items = screen.findViewById(R.id.list_remm);
        // Builds the first row of the items list through its adapter; the details assertion below
        // shows the row's amount and note reach the request.
        View row = items.getAdapter().getView(0, null, items);
        ((CheckBox) row.findViewById(R.id.chk_remm_item)).setChecked(true);
        ((EditText) row.findViewById(R.id.txt_remm_item_amount)).setText("20000");
        ((EditText) row.findViewById(R.id.txt_remm_item_notes)).setText("دفعة أولى");
        pickFromGallery(screen, R.id.osr_btn_image);
        Flow.click(screen, R.id.btn_submit);
        Flow.until(() -> !Flow.server.store().operations.isEmpty());
        Store.Operation op = Flow.server.store().operations.get(0);
        assertEquals("64", op.trans);
        assertEquals("99887766", op.number);
        assertEquals(30000, op.amount, 0);
        // A deposit notice is recorded with status "0" and does not change the agent balance.
        assertEquals("0", op.status);
        assertEquals("شراء رصيد: 20000 (دفعة أولى)", op.details);
        assertEquals(1, Flow.server.store().pictures.get(op.id).size());
        Flow.until(() -> Flow.dialogText().contains("تم إرسال الطلب بنجاح"));
        assertEquals(50000, agent.balance, 0);
    }

    @Test
    public void depositNoticeOfZeroAmountIsRefused() {
        OSR_Muttareb_MoneyActivity screen = Flow.open(OSR_Muttareb_MoneyActivity.class);
        Flow.type(screen, R.id.txt_remmit_no, "99887766");
        Flow.type(screen, R.id.txt_remmit_amount_mut, "0");
        Flow.click(screen, R.id.btn_submit);
        // Zero is refused on the screen before any request is made.
        assertTrue(Flow.dialogText().contains("الرجاء إدخال مبلغ الحوالة"));
        assertTrue(Flow.server.store().operations.isEmpty());
    }

    @Test
    public void depositNoticeOtherBrandShowsRequestNumber() {
        OSR_MoneyActivity screen = Flow.open(OSR_MoneyActivity.class);
        Flow.type(screen, R.id.txt_remmit_no, "55443322");
        Flow.type(screen, R.id.txt_remmit_amount, "12000");
        pickFromGallery(screen, R.id.osr_btn_image);
        Flow.click(screen, R.id.btn_submit);
        Flow.until(() -> !Flow.server.store().operations.isEmpty());
        String id = Flow.server.store().operations.get(0).id;
        // The request number shown to the user is the id the server gave the operation.
        Flow.until(() -> ((TextView) screen.findViewById(R.id.txt_app_no)).getText().toString().equals(id));
        assertEquals(1, Flow.server.store().pictures.get(id).size());
    }

    // ---- helpers ----

    RemmittanceSendActivity openSend() {
        // Static value set before the screen is opened, so the screen starts with it.
        RemmittanceSendActivity.operationId = 75;
        return Flow.open(RemmittanceSendActivity.class);
    }

    void fillSend(RemmittanceSendActivity s, String amount) {
        Flow.type(s, R.id.txt_benf_name, BENF);
        Flow.type(s, R.id.txt_benf_phone, "771234567");
        Flow.type(s, R.id.txt_benf_adrs, "صنعاء - حدة");
        Flow.type(s, R.id.txt_remmit_amount, amount);
        Flow.type(s, R.id.txt_sender_name, "علي صالح");
        Flow.type(s, R.id.txt_sender_phone, "733111222");
        pick(s, R.id.spn_remmit_network, 0);
        pick(s, R.id.spn_remmit_purpose, 1);
    }

    RemmittanceRecieverActivity openPayOut(String number) {
        // Set before opening, like operationId in openSend; payOutWithTwoIdPicturesCreditsAgent
        // expects the same number, 76, as the operation's trans.
        RemmittanceRecieverActivity.operationToken = 76;
        RemmittanceRecieverActivity s = Flow.open(RemmittanceRecieverActivity.class);
        Flow.type(s, R.id.txt_remmit_no, number);
        Flow.type(s, R.id.txt_benf_name, BENF);
        Flow.type(s, R.id.txt_benf_phone, "771234567");
        Flow.type(s, R.id.txt_remmit_amount, "30000");
        Flow.type(s, R.id.txt_pers_no, "01010123456");
        pick(s, R.id.spn_remmit_network, 0);
        pick(s, R.id.spn_pers_type, 0);
        return s;
    }

    /**
     * Seeds an unpaid remittance straight into the server store, keyed by its number, without
     * going through the send screen.
     */
    Store.Remittance sent(String number, double amount) {
        Store.Remittance r = new Store.Remittance();
        r.number = number;
        r.network = "1";
        r.benfName = BENF;
        r.benfPhone = "771234567";
        r.amount = amount;
        r.sentBy = "10002";
        Flow.server.store().remittances.put(number, r);
        return r;
    }

    /** Chooses an item of an EditSpinner's drop-down list as a tap would. */
    static void pick(Activity screen, int id, int position) {
        // The tap opens the drop-down, then reflection reaches the private popup field so the item
        // can be chosen as a tap would.
        EditSpinner spinner = screen.findViewById(id);
        spinner.performClick();
        try {
            ((ListPopupWindow) field(spinner, "popup")).performItemClick(position);
        } catch (Exception e) {
            // Reflection failures become test failures rather than checked exceptions.
            throw new AssertionError(e);
        }
        // Runs the work posted to the main looper by the selection before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass fails with NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handlers run before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG file of the given size, as a camera or the gallery would give. */
    static File picture(int width, int height) {
        try {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // A solid-colour bitmap at the given size, written as a JPEG at quality 90 to a temp
            // file in the cache directory.
            b.eraseColor(Color.rgb(30, 90, 168));
            File f = File.createTempFile("picked", ".jpg", Flow.app().getCacheDir());
            try (OutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return f;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the gallery card, picks an 800x600 picture and crops it. */
    static Uri pickFromGallery(Activity screen, int card) {
        Flow.click(screen, card);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery card must start a chooser, answered here with an 800x600 picture's file URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(800, 600))));
        return cropAndReturn(screen);
    }

    static CropImageActivity startedCrop(Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        // Starts the real crop screen with the intent the picker started; setup() takes it through
        // create, start and resume.
        return Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
    }

    /** Runs the crop screen the picture went to, taps "crop" and hands its result back. */
    static Uri cropAndReturn(Activity screen) {
        CropImageActivity crop = startedCrop(screen);
        ViewGroup content = crop.findViewById(android.R.id.content);
        ((Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri cropped = CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri();
        assertNotNull(cropped);
        // The crop screen's own intent stands in as the request intent, and its result code and
        // data go back to the screen as an activity result.
        shadowOf(screen).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return cropped;
    }
}
