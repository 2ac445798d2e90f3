/*
 * Loads the first sheet of an .xls file, opened by Uri, into three static lists that each call
 * clears first. columnList gets the texts of row 0. rowList gets one column-index to text map for
 * every row, including row 0. cellValues gets each non-empty trimmed text in reading order. A
 * failure is only printed, so callers get whatever was read before it, possibly nothing.
 */
package excel;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/** Reads the rows of the first sheet of an .xls file (jxl): rows as column->value maps, and every non-empty cell's text. */
public class ExcelReader {
    public static List<Map<Integer, Object>> rowList = new ArrayList<>();
    public static List<String> columnList = new ArrayList<>();
    public static List<String> cellValues = new ArrayList<>();

    public static List<Map<Integer, Object>> readExcel(Context context, Uri uri, String path) {
        rowList.clear();
        columnList.clear();
        cellValues.clear();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Workbook book = Workbook.getWorkbook(in);
            Sheet sheet = book.getSheet(0);
            // Header texts are stored untrimmed, unlike the cell texts below.
            for (int c = 0; c < sheet.getColumns(); c++) columnList.add(sheet.getCell(c, 0).getContents());
            for (int r = 0; r < sheet.getRows(); r++) {
                Map<Integer, Object> row = new HashMap<>();
                // A row's cell array can be shorter than the sheet's column count, so trailing
                // columns may be missing from that row's map.
                for (Cell cell : sheet.getRow(r)) {
                    String text = cell.getContents().trim();
                    row.put(cell.getColumn(), text);
                    if (!text.isEmpty()) cellValues.add(text);
                }
                rowList.add(row);
            }
            book.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned object is the static rowList itself, so the next call clears what an
        // earlier caller holds.
        return rowList;
    }
}
