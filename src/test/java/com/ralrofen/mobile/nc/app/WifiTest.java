package com.ralrofen.mobile.nc.app;

import android.net.Uri;

import com.ralrofen.mobile.nc.app.wifi_service.NetworkAdapter;
import com.ralrofen.mobile.nc.app.wifi_service.NetworkItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import excel.ExcelReader;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.assertEquals;

/** WiFi: the card-stock reader and the search filter of the network/category list. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @Test
    public void excelReaderReadsEveryCardOfTheSheet() throws Exception {
        File file = File.createTempFile("cards", ".xls");
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("cards", 0);
        sheet.addCell(new Label(0, 0, "1001"));
        sheet.addCell(new Label(1, 0, "pw1"));
        sheet.addCell(new Label(0, 1, "1002"));
        book.write();
        book.close();
        assertEquals(2, ExcelReader.readExcel(Flow.app(), Uri.fromFile(file), file.getPath()).size());
        assertEquals(Arrays.asList("1001", "pw1", "1002"), ExcelReader.cellValues);
        File empty = File.createTempFile("none", ".xls");
        WritableWorkbook none = Workbook.createWorkbook(empty);
        none.createSheet("cards", 0);
        none.write();
        none.close();
        ExcelReader.readExcel(Flow.app(), Uri.fromFile(empty), empty.getPath());
        assertEquals(0, ExcelReader.cellValues.size());
    }

    @Test
    public void searchKeepsTheMatchingNetworks() {
        ArrayList<NetworkItem> items = new ArrayList<>();
        items.add(new NetworkItem("Saba Net", "11", "", "", "", "", 1, false, "1"));
        items.add(new NetworkItem("Aden Net", "12", "", "", "", "", 1, false, "1"));
        NetworkAdapter adapter = new NetworkAdapter(Flow.app(), items, null);
        adapter.getFilter().filter("Aden");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getItemCount());
        adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getItemCount());
    }
}
