/*
 * Robolectric tests that drive the app's WiFi screens against the in-process server from
 * Flow.server and then check its Store and Agent: the operations recorded, the agent's balance,
 * and each network's categories, card stock and sold cards. Before each test, logIn starts the
 * server and logs in agent 777000001. From that state a refused sale leaves the balance at 50000.
 * The static helpers are shared by the tests and by each other: laidOut, filled, tap, sell and
 * action. They lay lists out at a fixed size, wait for adapters to fill and send real touch
 * events, so rows whose listeners react to touches also fire.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrofen.mobile.nc.app.mobile_payment.YMDialog;
import com.ralrofen.mobile.nc.app.wifi_service.Add_Cat_Activity;
import com.ralrofen.mobile.nc.app.wifi_service.Manage_Cat_Activity;
import com.ralrofen.mobile.nc.app.wifi_service.Read_From_Excle;
import com.ralrofen.mobile.nc.app.wifi_service.WiFiActivity;
import com.ralrofen.mobile.nc.app.wifi_service.Wifi_PaymentActivity;
import com.ralrofen.mobile.nc.app.wifi_service.YemenWiFiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.WebServiceClient;
import jxl.Workbook;
import jxl.write.WritableWorkbook;

import server.Agent;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WiFi: card sale, Yemen WiFi, own networks, their categories and card stock; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * The logged-in agent's record on the server; tests read its balance and oid after an
     * operation goes through.
     */
    Agent agent;
    /**
     * Server-side data that the app reads and writes through the server: networks by id with their
     * categories, the list of operations and the uploaded pictures.
     */
    Store store;

    /**
     * The server must start before store() and agent() are read, and before UsersTest.logIn, which
     * talks to it. The media info provider gives every data source a 100 ms clip with no
     * preparation delay, so sounds the screens play can be prepared in Robolectric.
     */
    @Before
    public void logIn() {
        Flow.server();
        store = Flow.server.store();
        agent = Flow.server.agent("777000001");
        UsersTest.logIn("777000001", "12345678");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * RecyclerView makes child views only after measure and layout. Here the list is 1080 px wide
     * exactly and at most 4000 px tall, so only rows that fit in that height exist for getChildAt.
     * It returns the same list so calls can be chained.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps the row at `position` of a list that reacts to touches (RecyclerItemClickListener). */
    static void tap(RecyclerView list, int position) {
        // The layout makes the row exist. getChildAt counts attached children, which matches the
        // adapter position only while the list is unscrolled.
        laidOut(list);
        View row = list.getChildAt(position);
        // Touches fall 5 px inside the row's top-left corner. A DOWN followed 10 ms later by an UP
        // at the same point reads as a single tap.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        Flow.until(() -> true);
    }

    /**
     * It returns only once an adapter is set and holds at least one item, so callers can count
     * rows or lay them out.
     */
    static RecyclerView filled(View root, int id) {
        RecyclerView list = root.findViewById(id);
        Flow.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    // ---- sell a WiFi card ----

    /** From the home screen: opens the first network's card sale, taps its first category for `phone` and confirms. */
    static ActivityController<MainActivity2> sell(String phone) {
        // setup() creates, starts and resumes the home screen. The controller is returned so a
        // caller can pause and resume it later to refresh the balance shown.
        ActivityController<MainActivity2> home = Robolectric.buildActivity(MainActivity2.class).setup();
        Flow.click(home.get(), R.id.btn_wifi_pay);
        Wifi_PaymentActivity s = Flow.open(Flow.nextOf(Wifi_PaymentActivity.class));
        RecyclerView nets = laidOut(filled(s.getWindow().getDecorView(), R.id.recycler_view));
        // The network list shows the favourites control and the three networks of the store.
        assertTrue(Flow.texts(s.getWindow().getDecorView()).contains("المفضلة"));
        assertEquals(3, nets.getAdapter().getItemCount());
        SearchView search = s.findViewById(R.id.search_view);
        // Filtering by a query leaves one row, and clearing it brings back three. Each count is
        // awaited before the next step so that row 0 is clicked on the full list.
        search.setQuery("النور", false);
        Flow.until(() -> nets.getAdapter().getItemCount() == 1);
        search.setQuery("", false);
        Flow.until(() -> nets.getAdapter().getItemCount() == 3);
        // The adapter changed, so the list is laid out again before row 0 is read.
        laidOut(nets);
        nets.getChildAt(0).performClick();
        Dialog sale = ShadowDialog.getLatestDialog();
        // The categories live inside the sale dialog's content view, not the activity's.
        RecyclerView cats = filled(sale.findViewById(android.R.id.content), R.id.card_recyclerview);
        assertEquals(3, cats.getAdapter().getItemCount());
        // A first tap with the phone field empty shows the row's price text but only produces the
        // prompt for a phone number.
        tap(cats, 0);
        assertTrue(Flow.texts(cats.getChildAt(0)).contains("\n100  ريال"));
        assertTrue(Flow.dialogText().contains("الرجاء ادخال رقم الهاتف"));
        ((TextView) sale.findViewById(R.id.cstmr_Phone)).setText("741234567"); // a whole number of another prefix stays
        ((TextView) sale.findViewById(R.id.cstmr_Phone)).setText(phone);
        // Only the tap that comes after a phone number is set goes on to the confirmation dialog.
        tap(cats, 0);
        YMDialog confirm = Flow.open(Flow.nextOf(YMDialog.class));
        ((RadioButton) confirm.findViewById(R.id.DirectPayServ)).setChecked(true);
        ((CheckBox) confirm.findViewById(R.id.chk_pay_sms)).setChecked(true); // the card goes to the customer's number
        // The function returns without waiting for the server's answer; each caller waits for its
        // own result.
        Flow.click(confirm, R.id.btn_cont);
        return home;
    }

    @Test
    public void sellCardFromStockAndShareIt() {
        ActivityController<MainActivity2> home = sell("771234567");
        // The card number showing in a dialog means the sale finished.
        Flow.until(() -> Flow.dialogText().contains("58214736"));
        Store.Operation op = store.operations.get(0);
        assertEquals("102", op.trans);
        assertEquals("771234567", op.number);
        // The category price is 100, so the balance goes from 50000 − 100 = 49900.
        assertEquals(49900, agent.balance, 0);
        // The sold card moves from the category's cards into its sold map under that number, and
        // two cards remain in stock.
        assertEquals("1000001", store.nets.get("9001").cats.get(0).sold.get("58214736"));
        assertEquals(2, store.nets.get("9001").cats.get(0).cards.size());
        assertTrue(Flow.dialogText().contains("مشاركة\nخروج"));
        // Share and then Telegram start a chooser. Its wrapped intent carries the network,
        // category, card label and card number, one per line.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.telegram).performClick();
        Intent shared = shadowOf(Flow.app()).getNextStartedActivity();
        assertEquals("شبكة السبعين نت\nفئة 100 ريال\nكرت 100\n58214736",
                ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Pausing and resuming home makes it read the balance again into the static
        // MainActivity.userBalanceView.
        home.pause().resume();
        assertTrue(MainActivity.userBalanceView.getText().toString().contains("49900"));
    }

    @Test
    public void saleOfSoldOutCategoryIsRefused() {
        // Emptying the first category of network 9001 makes the server refuse the sale. The
        // balance stays at 50000 and no operation is recorded.
        store.nets.get("9001").cats.get(0).cards.clear();
        sell("771234567");
        UsersTest.waitDialog("نفدت كروت هذه الفئة");
        assertEquals(50000, agent.balance, 0);
        assertTrue(store.operations.isEmpty());
    }

    @Test
    public void favouriteNetworkIsListedUnderFavourites() {
        Wifi_PaymentActivity s = Flow.open(Wifi_PaymentActivity.class);
        RecyclerView nets = filled(s.getWindow().getDecorView(), R.id.recycler_view);
        // It waits until the repository knows the first network, so that ticking a favourite has a
        // stored network to attach to.
        Flow.until(() -> WebServiceClient.repository.getFirstNetworkId() != null);
        laidOut(nets);
        ((CheckBox) nets.getChildAt(1).findViewById(R.id.item_fav)).setChecked(true);
        Flow.click(s, R.id.favorite_btn);
        RecyclerView favourites = filled(s.getWindow().getDecorView(), R.id.recycler_v);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertTrue(Flow.texts(laidOut(favourites)).contains("شبكة النور واي فاي"));
    }

    // ---- Yemen WiFi card and subscription payment ----

    @Test
    public void yemenWifiCardAndSubscription() {
        // The Yemen WiFi card details must be in the local repository before the screen opens, or
        // the list has nothing to pick.
        Flow.until(() -> WebServiceClient.repository.getCategoryDetails("100", "10001") != null);
        YemenWiFiActivity s = Flow.open(YemenWiFiActivity.class);
        View root = s.getWindow().getDecorView();
        PaymentsTest.pickCard(root, R.id.yemewifi_recycler_view, "كرت يمن واي فاي 500");
        // Picking a card before a phone number is typed only shows the invalid-number message.
        assertTrue(Flow.dialogText().contains("رقم الهاتف غير صحيح"));
        Flow.type(s, R.id.phonenumber_txt, "771234567");
        PaymentsTest.pickCard(root, R.id.yemewifi_recycler_view, "كرت يمن واي فاي 500");
        Flow.click(Flow.open(Flow.nextOf(YMDialog.class)), R.id.btn_cont);
        // A card costs 500: 50000 − 500 = 49500.
        Flow.until(() -> Flow.dialogText().contains("49500"));
        // The payment option switches the screen to subscriber numbers. The monthly subscription
        // then costs 3000: 49500 − 3000 = 46500.
        Flow.click(s, R.id.rdo_payment);
        Flow.type(s, R.id.subscribnumber_txt, "880123");
        PaymentsTest.pickCard(root, R.id.yemewifi_recycler_view, "اشتراك شهري");
        Flow.click(Flow.open(Flow.nextOf(YMDialog.class)), R.id.btn_cont);
        Flow.until(() -> Flow.dialogText().contains("46500"));
        // Operation codes seen in these tests: 100 for a Yemen WiFi card, 101 for a subscription
        // and 102 for a card sale from a network's stock.
        assertEquals("100", store.operations.get(0).trans);
        assertEquals("771234567", store.operations.get(0).number);
        assertEquals("101", store.operations.get(1).trans);
        assertEquals("880123", store.operations.get(1).number);
        assertEquals(46500, agent.balance, 0);
    }

    // ---- own networks: list, reports, delete ----

    /** Taps a row of the network or category list and picks `item` of the action sheet it opens. */
    static void action(RecyclerView list, int row, int item) {
        // The row gets a touch tap and then a click. Sheet items by index in these tests: on
        // networks 0 opens categories, 1 the sales report, 2 the card report and 3 delete; on
        // categories 1 opens edit and 2 delete.
        tap(list, row);
        list.getChildAt(row).performClick();
        UsersTest.sheet().get(item).performClick();
        Flow.until(() -> true);
    }

    @Test
    public void ownNetworksReportsAndDelete() {
        // One card is moved to sold before the screen opens, so both reports have one sale to
        // show.
        Store.WifiCat cat = store.nets.get("9001").cats.get(0);
        cat.sold.put(cat.cards.remove(0), "1000001");
        WiFiActivity w = Flow.open(WiFiActivity.class);
        RecyclerView nets = filled(w.findViewById(R.id.vw_mng_nw), R.id.recycler_view);
        assertEquals(1, nets.getAdapter().getItemCount());
        action(nets, 0, 1);
        Flow.nextOf(RepViewerActivity.class);
        assertTrue(RepViewerActivity.reportHtml.contains("تقرير مبيعات شبكة السبعين نت"));
        // Columns: category, price 100, sold 1, total 1 × 100 = 100, and 2 cards left.
        assertTrue(RepViewerActivity.reportHtml.contains("<td>فئة 100 ريال</td><td>100</td><td>1</td><td>100</td><td>2</td>"));
        action(nets, 0, 2);
        Flow.nextOf(RepViewerActivity.class);
        assertTrue(RepViewerActivity.reportHtml.contains("<td>58214736</td><td>فئة 100 ريال</td>"));
        action(nets, 0, 3);
        // Delete asks for confirmation first. Once the agent's only network is removed, the list's
        // empty message appears and 9001 leaves the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        UsersTest.waitDialog("لم يتم اضافة اي شبكة");
        assertNull(store.nets.get("9001"));
    }

    // ---- request a new network with two pictures ----

    @Test
    public void newNetworkRequestWithTwoPictures() {
        Flow.open(SplashActivity.class); // the data update of the app's start brings the provinces
        // The province and governorate pickers fill from these administration items.
        Flow.until(() -> WebServiceClient.repository.getAdministrationItems("PROV", "0") != null);
        WiFiActivity w = Flow.open(WiFiActivity.class);
        assertTrue(Flow.texts(w.findViewById(R.id.add_netBtn)).contains("إضافة شبكة"));
        Flow.click(w, R.id.add_netBtn);
        assertTrue(Flow.texts(w.findViewById(R.id.vw_add_nw)).contains("صورة الوجه الأول\nصورة الوجه الثاني\nمسح\nإرسال الطلب"));
        Flow.type(w, R.id.wifi_name, "شبكة الأمل نت");
        Flow.type(w, R.id.wifi_code, "771234567");
        Flow.type(w, R.id.wifi_adrs, "شارع هائل");
        RemittanceTest.pick(w, R.id.user_prov, 0);
        RemittanceTest.pick(w, R.id.user_gove, 0);
        Flow.click(w, R.id.btn_Netsubmit);
        // Submitting with the other fields filled but no pictures is refused with the wrong-images
        // message.
        assertTrue(Flow.dialogText().contains(w.getString(R.string.act_sim_wrong_imgs)));
        // Each face button opens GalleryActivity, whose gallery button starts a picker for result.
        // The test answers it with an 800×600 picture file.
        for (int face : new int[] {R.id.came_face1, R.id.came_face2}) {
            Flow.click(w, face);
            GalleryActivity gallery = Flow.open(Flow.nextOf(GalleryActivity.class));
            Flow.click(gallery, R.id.btn_gallery);
            ShadowActivity.IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
            shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(RemittanceTest.picture(800, 600))));
        }
        Flow.click(w, R.id.btn_Netsubmit);
        UsersTest.waitDialog("تم ارسال الطلب بنجاح");
        // The request is stored as network 9004 with status "0", owned by the agent, and with two
        // pictures under "net" plus its id.
        Store.WifiNet added = store.nets.get("9004");
        assertEquals("شبكة الأمل نت", added.name);
        assertEquals("0", added.status);
        assertEquals(agent.oid, added.owner);
        assertEquals(2, store.pictures.get("net9004").size());
        // The manage button switches back to the management view.
        assertTrue(Flow.texts(w.findViewById(R.id.btn_mng_wifi)).contains("إدارة شبكات الواي فاي"));
        Flow.click(w, R.id.btn_mng_wifi);
        assertTrue(w.findViewById(R.id.vw_mng_nw).isShown());
    }

    // ---- a network's categories: list, edit, delete ----

    @Test
    public void categoriesListEditAndDelete() {
        WiFiActivity w = Flow.open(WiFiActivity.class);
        // Item 0 on the first network opens its categories.
        action(filled(w.findViewById(R.id.vw_mng_nw), R.id.recycler_view), 0, 0);
        Manage_Cat_Activity m = Flow.open(Flow.nextOf(Manage_Cat_Activity.class));
        RecyclerView cats = filled(m.findViewById(R.id.vw_mng_cat), R.id.recycler_view);
        assertEquals(3, cats.getAdapter().getItemCount());
        action(cats, 1, 1);
        Intent edit = Flow.nextOf(Add_Cat_Activity.class);
        // The second category's id is 90012. The extras here match the ones the edit test builds
        // by hand.
        assertEquals("90012", edit.getStringExtra("Cat_id"));
        assertEquals("200", edit.getStringExtra("Cat_price").trim());
        assertEquals("2", edit.getStringExtra("oprType"));
        assertEquals("1", edit.getStringExtra("Cat_Cab"));  // the unit count, shown in unit_num
        assertEquals("0", edit.getStringExtra("Cat_Unit")); // the added amount, shown in add_amount
        action(cats, 1, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Deleting after confirming leaves two categories both in the list and in the store.
        Flow.until(() -> cats.getAdapter().getItemCount() == 2);
        assertEquals(2, store.nets.get("9001").cats.size());
    }

    // ---- add or edit a category ----

    @Test
    public void addAndEditCategory() {
        // Only NWId is given, so the screen is in add mode and its button reads as adding.
        Intent add = new Intent(Flow.app(), Add_Cat_Activity.class).putExtra("NWId", "9001");
        Add_Cat_Activity a = Flow.open(add);
        assertEquals("إضافة فئة", ((TextView) a.findViewById(R.id.btn_add_cat)).getText().toString());
        Flow.type(a, R.id.cat_name, "فئة 300 ريال");
        Flow.click(a, R.id.btn_add_cat);
        // A name without a price is refused with the price message.
        assertTrue(Flow.dialogText().contains("سعر الفئة غير صحيح"));
        Flow.type(a, R.id.cat_pric, "300");
        Flow.type(a, R.id.unit_num, "1");
        Flow.type(a, R.id.add_amount, "0");
        Flow.click(a, R.id.btn_add_cat);
        UsersTest.waitDialog("تمت إضافة الفئة بنجاح");
        // The new category is appended fourth, with id 90014.
        Store.WifiCat k = store.nets.get("9001").cats.get(3);
        assertEquals("90014", k.id);
        assertEquals("300", k.price);
        // UpdateState and oprType "2" put the screen in edit mode for category 90014, with the
        // same extras that the category list sends.
        Intent edit = new Intent(Flow.app(), Add_Cat_Activity.class).putExtra("NWId", "9001").putExtra("UpdateState", true)
                .putExtra("oprType", "2").putExtra("Cat_id", "90014").putExtra("Cat_Name", "فئة 300 ريال").putExtra("Cat_price", "300")
                .putExtra("Cat_Unit", "0").putExtra("Cat_Cab", "1").putExtra("Cat_Desc", "");
        Add_Cat_Activity e = Flow.open(edit);
        Flow.type(e, R.id.cat_pric, "350");
        ((Spinner) e.findViewById(R.id.cat_state)).setSelection(1);
        Flow.until(() -> true);
        Flow.click(e, R.id.btn_add_cat);
        UsersTest.waitDialog("تم تعديل بيانات الفئة بنجاح");
        assertEquals("350", k.price);
        assertEquals("2", k.state);
        assertEquals("1", k.unitCount);
    }

    // ---- upload card stock ----

    @Test
    public void uploadCardsFromTextAndExcel() throws Exception {
        // NWId carries category id 90013, and the uploaded cards land in the third category of
        // network 9001.
        Intent open = new Intent(Flow.app(), Read_From_Excle.class).putExtra("NWId", "90013").putExtra("NWName", "فئة 500 ريال");
        Read_From_Excle r = Flow.open(open);
        assertTrue(Flow.texts(r.getWindow().getDecorView()).contains("استيراد من ملف نصي\nاستيراد من ملف Excel\nمسح\nإرسال الطلب"));
        Flow.click(r, R.id.send_excel_btn);
        // Sending before anything is imported is refused.
        UsersTest.waitDialog("لا توجد كروت جديدة");
        File text = File.createTempFile("cards", ".txt");
        Files.write(text.toPath(), "7001\n7002\n".getBytes());
        Flow.click(r, R.id.import_txt_btn);
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // Two lines of the text file become the field's text, without the trailing newline.
        assertEquals("7001\n7002", ((TextView) r.findViewById(R.id.excelval)).getText().toString());
        Flow.click(r, R.id.send_excel_btn);
        UsersTest.waitDialog("تم ارسال الطلب بنجاح");
        // The category's stock is exactly the two imported numbers.
        assertEquals(Arrays.asList("7001", "7002"), store.nets.get("9001").cats.get(2).cards);
        File empty = File.createTempFile("none", ".xls");
        // jxl writes a workbook with one sheet and no cells, so the import finds no card numbers.
        WritableWorkbook none = Workbook.createWorkbook(empty);
        none.createSheet("cards", 0);
        none.write();
        none.close();
        Flow.click(r, R.id.import_excel_btn);
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        // The toast text is compared exactly, including its trailing space.
        Flow.until(() -> "لا يوجد بيانات ".equals(ShadowToast.getTextOfLatestToast()));
    }
}
