/*
 * Brings locally stored parameter tables up to date with a server by comparing sync numbers and
 * per-table version values. startSync leads to synchronize, which asks the server for its sync
 * number; if it differs from the local one, or the run is service-driven, sendSyncParams fetches
 * the server's table list and parseSyncData builds changedRows. processChanges then calls
 * syncTable for each changed entry, and applyTableUpdate saves each table and records its new
 * version. A separate chain of listener-based requests fetches WiFi networks and their categories.
 * The shared flag allUpdated decides whether the final sync number is saved and what the callback
 * reports.
 */
package app.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

public class ParamSynchronizer {

    /**
     * Each entry is an [OID, value] pair parsed from the SynchParam reply, rebuilt on every
     * parseSyncData call.
     */
    private String[][] serverRows;    // كل البيانات من السيرفر
    /**
     * Sized to serverRows but filled from index 0, so trailing entries keep null fields, which
     * processChanges skips; applyTableUpdate reads the new version value for a table from here.
     */
    private String[][] changedRows;   // صفوف تغيّر فيها رقم التحديث
    /**
     * Overwritten on every handleResponse call, so it holds only the rows of the latest WiFi
     * reply.
     */
    private String[][] operationRows; // نتيجة لأي عملية مزامنة أخرى (مثلاً WiFi)
    /**
     * Reset to "0" by synchronize, then set to the server's number; persisted by saveSyncNumber
     * only while allUpdated stays true.
     */
    String syncNumber;

    /**
     * Raised once per table requested in processChanges and lowered when that table's reply is
     * handled, in applyTableUpdate or in the non-OK branch of syncTable.
     */
    int pendingCount = 0;

    /**
     * Captured once when the object is built; other lines call WebServiceClient.repository
     * directly instead.
     */
    NcDatabaseHelper database = WebServiceClient.repository;

    /**
     * Reset to true at the start of synchronize and cleared by any failed table save or caught
     * exception during the parameter or table requests.
     */
    private boolean allUpdated = true;
    private SyncCallback callback;

    public ParamSynchronizer(SyncCallback callback) {
        this.callback = callback;
    }

    // حفظ رقم التحديث بعد المزامنة
    private void saveSyncNumber() {
        database.saveVersion(syncNumber);
    }

    /**
     * Called by syncTable with the operation, key and data fields of an OK or HOLD reply; parses
     * the data into rows, saves them through the matching repository method, and on success writes
     * the server's version value for that key into SysParams.
     */
    private void applyTableUpdate(String operation, String key, String data) {
        pendingCount--;

        boolean ok = true;
        String[][] rows = parseRows(data); // دالة مشتركة لتحويل لصفوف

        // An operation not listed here leaves ok as true, so its version value is still recorded.
        switch (operation.toUpperCase()) {
            case "SYSTEMPARAMETERS":
                ok = database.saveSysParams(rows, "SERVICEMINIMUMS");
                break;
            case "OPERATORS":
                ok = database.saveOperators(rows);
                break;
            case "PRICEPLANDETAILS":
                ok = database.savePricePlanDetails(rows);
                break;
            case "ADSLOFFERS":
                ok = database.saveOffersAdsl(rows);
                break;
            case "CODELIST":
                ok = database.saveListCode(rows, key);
                break;
            case "CURRENCIES":
                ok = database.saveCurrencies(rows);
                break;
            case "TRANSACTIONCATEGORIES":
                ok = database.saveTransactionCategories(rows);
                break;
            case "TRANSACTIONS":
                ok = database.saveCompanyTransactions(rows);
                break;
        }

        if (ok) {
            // حدث رقم التحديث للصف
            for (String[] changed : changedRows) {
                if (changed[0].equals(key)) {
                    // The new value goes in unquoted, so it is written as a bare SQL literal;
                    // single quotes in the OID are doubled to keep the string literal intact.
                    WebServiceClient.repository.executeSql("UPDATE SysParams SET ParameterValue=" + changed[1] + " WHERE OID='" + changed[0].replace("'", "''") + "'");
                    break;
                }
            }
        } else {
            allUpdated = false;
        }
    }

    /**
     * Starts the asynchronous WiFi chain; the reply reaches handleResponse with action type "1"
     * through the listener in sendRequest.
     */
    private void requestWiFiNetworks() {
        sendRequest("0", WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#GetWiFiNets#" + Crypto.getDeviceInfo(WebServiceClient.appContext), "");
    }

    @SuppressLint("HandlerLeak")
    private void handleResponse(final String actionType, String data, final String netId) {
        // Cleared first so an empty reply leaves no rows from an earlier call.
        operationRows = null;

        if (!data.equals("")) {
            final String[] allRows = data.split("::");
            if (allRows.length > 0) {
                operationRows = new String[allRows.length][6];
                int i = 0;
                for (String row : allRows) {
                    // Appending "!!0" adds one trailing field to every row; for example "N1!!Home"
                    // splits into ["N1", "Home", "0"].
                    String[] fields = (row + "!!0").split("!!");
                    operationRows[i] = fields;
                    i++;
                }

                // Action "1" stores the network list and then requests the categories of each
                // network id returned by getFirstNetworkId; action "2" stores the categories of
                // the single network netId.
                if (actionType.equals("1")) {
                    if (operationRows != null || operationRows.length > 0) {
                        database.saveNetworks(operationRows);
                    }

                    // تحديث شبكات الواي فاي
                    String[] net = new String[WebServiceClient.repository.getFirstNetworkId().length];
                    // Each id gets its own category request, and the id is also passed as the
                    // operation text of that request.
                    net = WebServiceClient.repository.getFirstNetworkId();
                    if (net.length > 0) {
                        for (String id : net) {
                            requestWiFiCategories(id, WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#GetWiFiNetCats#" + Crypto.getDeviceInfo(WebServiceClient.appContext), id);
                        }
                    }
                } else if (actionType.equals("2")) {
                    if (operationRows != null || operationRows.length > 0) {
                        database.saveCategoryNetworks(netId, operationRows);
                    }
                }
            }
        }
    }

    /**
     * Requests the server's list of table OIDs and version values, then runs parseSyncData and
     * processChanges in order, since processChanges needs the changedRows that parseSyncData
     * fills.
     */
    private void sendSyncParams(final boolean viaService) {
        String secured = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#Synch3#" + Crypto.getDeviceInfo(WebServiceClient.appContext);
        String operation = "SynchParam#" + WebAPIAsync.touchTimestamp();

        String[] parameters = new String[4];
        parameters[0] = WebServiceClient.sessionId;
        parameters[1] = "UserID;" + WebAPIAsync.oid;
        try {
            parameters[2] = "UserToken;" + Crypto.encrypt(secured, WebAPIAsync.tokenKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(operation, WebAPIAsync.tokenKey);
            String result = WebServiceClient.callWithFailover(parameters);

            if (result != null && !result.equals("")) {
                String[] parts = result.split("#");
                // The reply is split on "#", and field 4 holds rows joined by "::" with fields
                // joined by "!!", such as "OPERATORS!!7::CURRENCIES!!3".
                if (parts[0].equalsIgnoreCase("OK") || parts[0].equalsIgnoreCase("HOLD")) {
                    // parts[4] هو data
                    parseSyncData(parts[4], viaService);
                    processChanges();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            allUpdated = false;
        }
    }

    /**
     * Sends one category request for network netId; the reply is handled later in onResult and
     * stored under netId.
     */
    private void requestWiFiCategories(final String netId, String secured, String operation) {
        try {
            String[] parameters = new String[4];
            parameters[0] = WebServiceClient.sessionId;
            parameters[1] = "UserID;" + WebAPIAsync.oid;
            parameters[2] = "UserToken;" + Crypto.encrypt(secured, WebAPIAsync.tokenKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(operation, WebAPIAsync.tokenKey);
            try {
                new WebAPIAsync(new WebListener() {

                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onStart2(String operation) {
                    }

                    @Override
                    public void onResult(String operation, String responce) {
                        // Field 0 is the status and field 1 the row data; any status other than
                        // OK, HOLD or ERROR is ignored.
                        final String[] response = responce.split("#");

                        if (response[0].toUpperCase().equals("OK") || response[0].toUpperCase().equals("HOLD")) {
                            if (!response[1].equals("") || response[1].length() != 0) {
                                handleResponse("2", response[1], netId);
                            }
                        } else if (response[0].toUpperCase().equals("ERROR")) {

                        }
                    }
                }).execute(parameters);

            } catch (Exception e) {
                e.printStackTrace();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Builds the same four-part parameter array as the other requests, with session, user id and
     * the two encrypted tokens; the listener always passes action "1" to handleResponse.
     */
    private void sendRequest(final String actionType, String secured, String operation) {
        try {
            String[] parameters = new String[4];
            parameters[0] = WebServiceClient.sessionId;
            parameters[1] = "UserID;" + WebAPIAsync.oid;
            parameters[2] = "UserToken;" + Crypto.encrypt(secured, WebAPIAsync.tokenKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(operation, WebAPIAsync.tokenKey);
            try {
                new WebAPIAsync(new WebListener() {

                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onStart2(String operation) {
                    }

                    @Override
                    public void onResult(String operation, String responce) {
                        final String[] response = responce.split("#");

                        if (response[0].toUpperCase().equals("OK") || response[0].toUpperCase().equals("HOLD")) {
                            if (!response[1].equals("") || response[1].length() != 0) {

                                handleResponse("1", response[1], "");
                            }
                        } else if (response[0].toUpperCase().equals("ERROR")) {
                            // On ERROR, field 2 of the reply is shown to the user as a short
                            // toast.
                            Toast.makeText(WebServiceClient.appContext, response[2], Toast.LENGTH_SHORT).show();

                        }
                    }
                }).execute(parameters);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(WebServiceClient.appContext, e.getMessage(), Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(WebServiceClient.appContext, e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Compares the server's sync number with the local one and decides whether a full parameter
     * sync is needed.
     */
    public void synchronize(boolean viaService) {
        syncNumber = "0";
        allUpdated = true;
        int currentSyncNum = WebServiceClient.repository.getSyncNum();
        String secured = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#Synch3#" + Crypto.getDeviceInfo(WebServiceClient.appContext);
        String operation = "SynchNum#" + WebAPIAsync.touchTimestamp();

        String[] parameters = new String[4];
        parameters[0] = WebServiceClient.sessionId;
        parameters[1] = "UserID;" + WebAPIAsync.oid;
        try {
            parameters[2] = "UserToken;" + Crypto.encrypt(secured, WebAPIAsync.tokenKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(operation, WebAPIAsync.tokenKey);
            String result = WebServiceClient.callWithFailover(parameters);

            if (result != null && !result.equals("")) {
                String[] parts = result.split("#");
                if (parts[0].equalsIgnoreCase("OK") || parts[0].equalsIgnoreCase("HOLD")) {
                    syncNumber = parts[2];
                    // For example, with a local number of 12, a server reply of "12" and
                    // viaService false, the callback gets true and nothing is fetched; "13", or
                    // viaService true, runs the full sync.
                    if (!parts[2].equals(String.valueOf(currentSyncNum)) || viaService) {
                        sendSyncParams(viaService);
                        requestWiFiNetworks();
                    } else {
                        if (callback != null) {
                            callback.onFinished(true);
                        }
                        return;
                    }
                    // Runs after processChanges has already called the callback, and WiFi replies
                    // may arrive later because they do not block this line or affect allUpdated.
                    if (allUpdated) saveSyncNumber();
                } else {
                    // A non-OK status ends the run without calling the callback unless the sync is
                    // service-driven, which still runs the full sync.
                    if (!viaService) return;
                    sendSyncParams(viaService);
                    requestWiFiNetworks();
                    if (allUpdated) saveSyncNumber();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFinished(false);
            }
        }
    }

    /**
     * Splits "::"-separated rows into "!!"-separated fields; returns null for empty input and,
     * after a swallowed exception, whatever rows were filled before it.
     */
    protected String[][] parseRows(String data) {
        String[][] rows = null;
        try {
            if (data.equals("")) return rows;
            String[] allRows = data.split("::");
            if (allRows.length <= 0) return rows;

            // The column count comes from the first row only, but each slot is then replaced by
            // that row's own split array, so rows can differ in length.
            rows = new String[allRows.length][allRows[0].split("!!").length];
            int i = 0;
            try {
                for (String s : allRows) {
                    String[] parts = s.split("!!");
                    rows[i] = parts;
                    i++;
                }
            } catch (Exception e) {
                // لا يصير شيء
            }

        } catch (Exception e) {
            // لا يصير شيء
        }
        return rows;
    }

    /**
     * Builds serverRows from the reply and marks in changedRows the OIDs whose tables must be
     * fetched.
     */
    @SuppressLint("Range")
    protected void parseSyncData(String data, boolean viaService) {
        Cursor c = null;
        serverRows = null;

        if (!data.equals("")) {
            String[] allRows = data.split("::");

            if (allRows.length > 0) {
                serverRows = new String[allRows.length][2];
                int i = 0;
                for (String row : allRows) {
                    String[] fields = row.split("!!");
                    serverRows[i] = fields;
                    i++;
                }

                Integer limitval = 0;
                changedRows = new String[serverRows.length][2];

                if (!viaService) {
                    c = WebServiceClient.repository.getSyncParamsCursor();
                }

                int ctr = 0;

                for (String[] row : serverRows) {
                    // Sums every version value; with rows valued 3 and 5, limitval becomes 8.
                    limitval += Integer.parseInt(row[1]);

                    // A service-driven run marks every table as changed without checking local
                    // values.
                    if (viaService) {
                        changedRows[ctr][0] = row[0];
                        changedRows[ctr][1] = row[1];
                        ctr++;
                    } else {
                        boolean found = false;
                        // Scans the local cursor from its first row for each server row and
                        // compares OIDs without regard to case.
                        if (c != null && c.getCount() > 0) {
                            c.moveToFirst();
                            do {
                                String oid = c.getString(c.getColumnIndex("OID"))
                                        .toUpperCase();
                                if (row[0].toUpperCase().equals(oid.toUpperCase())) {
                                    found = true;
                                    if (!c.getString(c.getColumnIndex("ParameterValue"))
                                            .equals(row[1])) {
                                        changedRows[ctr][0] = row[0];
                                        changedRows[ctr][1] = row[1];
                                        ctr++;
                                    }
                                    break;
                                }
                            } while (c.moveToNext());
                        }

                        // An OID missing locally is inserted with value "0" and marked changed
                        // only if that insert succeeds.
                        if (!found) {
                            if (database.saveSysParam(row[0].toUpperCase(), "0", "SYNCHARAM")) {
                                changedRows[ctr][0] = row[0];
                                changedRows[ctr][1] = row[1];
                                ctr++;
                            }
                        }
                    }
                }

                // If the server's sync number was "0", the sum of version values becomes the
                // number to save, such as 8 in the example above.
                if (syncNumber.equals("0")) {
                    syncNumber = limitval.toString();
                }
            }
        }
    }


    /**
     * Clears changedRows from any earlier run so processChanges never sees stale entries;
     * exceptions are swallowed here without calling the callback.
     */
    public void startSync(final boolean viaService) {
        try {
            changedRows = null;
            synchronize(viaService);
        } catch (Exception e) {
            // لا يوجد شيء
        }
    }


    /**
     * Fetches one table by sending its name as the operation token; the call returns its result
     * directly, so tables are handled one after another.
     */
    public void syncTable(final String operation) {
        final String secured = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#Synch3#" + Crypto.getDeviceInfo(WebServiceClient.appContext);
        final String opName = operation + "#" + WebAPIAsync.touchTimestamp();

        final String[] parameters = new String[4];
        parameters[0] = WebServiceClient.sessionId;
        parameters[1] = "UserID;" + WebAPIAsync.oid;
        try {
            parameters[2] = "UserToken;" + Crypto.encrypt(secured, WebAPIAsync.tokenKey);
            parameters[3] = "OperationToken;" + Crypto.encrypt(opName, WebAPIAsync.tokenKey);

            String result = WebServiceClient.callWithFailover(parameters);

            if (result != null && !result.equals("")) {
                final String[] response = result.split("#");
                if (response[0].equalsIgnoreCase("OK") || response[0].equalsIgnoreCase("HOLD")) {
                    // Reply fields 2, 3 and 4 are the operation name, the key used to find the
                    // version in changedRows, and the row data.
                    applyTableUpdate(response[2], response[3], response[4]); // ميثود مشتركة للتعامل مع البيانات المحدثة
                } else {
                    // For PRICINGPLAN, a reply carrying this particular server message clears the
                    // local price plan details before the count is lowered.
                    if (operation.equalsIgnoreCase("PRICINGPLAN") &&
                            result.contains("لا توجد بيانات مطابقة لعرضها")) {
                        WebServiceClient.repository.clearPricePlanDetails();
                    }
                    pendingCount--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            allUpdated = false;
        }
    }


    /**
     * Requests every table marked in changedRows and reports the outcome once all the requests
     * have returned.
     */
    public void processChanges() {
        boolean startedOne = false;
        pendingCount = 0;

        if (changedRows != null && changedRows.length > 0) {
            for (int i = 0; i < changedRows.length; i++) {
                if (changedRows[i] != null && changedRows[i][0] != null && !changedRows[i][0].equals("")) {
                    pendingCount++;
                    startedOne = true;
                    // Each call completes before the loop moves on, so allUpdated already reflects
                    // every table when the callback runs.
                    syncTable(changedRows[i][0]);
                }
            }
        }
        // For example, three tables with one failed save give false, while zero tables give true.
        if (callback != null) {
            // مثلا لو ما لقى ولا جدول تحديثه، يبلغك على طول
            callback.onFinished(!startedOne || allUpdated);
        }
    }

}
