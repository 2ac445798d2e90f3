/*
 * Works out recharge prices from locally stored price-plan rows, keeping the chosen row's figures
 * in static fields that the calculation methods then read. lookupPricing is the entry point: it
 * loads system parameters, the operator's transaction type, its price plan and its category
 * details, picks a plan row by category name or by an "ALL" entry, and copies that row's ratio,
 * unit type, sell rate and price mode into static state. Depending on pricingOption, it then calls
 * calculateSellPrice or calculateWithRate, which apply per-mode arithmetic and fall back to
 * sendOperation for modes they lack. Each calculator returns a one-element array, which
 * lookupPricing widens to original amount, computed price and amount text. sendRechargeSms and
 * showProgress are UI helpers for sending an encrypted operation id by SMS and for blocking the
 * screen during a request.
 */
package app.model;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

public class Recharge {
    public static String userType = "";
    /**
     * "0" means not yet loaded; lookupPricing then reads it once from the system parameters,
     * defaulting to "2", and keeps it for later calls.
     */
    public static String pricingOption = "0";
    public static String operatorCode;
    static NcDatabaseHelper service;
    public static ProgressDialog progressDialog;
    public static double amount = 0.0;
    /**
     * Unit price of the selected plan row; calculateWithRate multiplies or adds it, and
     * calculateSellPrice divides or subtracts it.
     */
    private static double ratio = 0;
    public static boolean isPrepaid;
    public static String[][] table;
    public static String amountText = "";
    public static String categoryName = "";
    public static double basePrice = 0.0;
    public static double discount = 0.0;
    private static double fixedFee = 0.0;
    public static String[] userInfo = new String[3];
    private static WebAPIAsync pendingRequest;
    /**
     * Parallel arrays filled from the price-plan table by lookupPricing, one slot per row, with
     * the same index across all of them.
     */
    public static double[] prices, unitPrices;
    public static int[] unitCounts, rateTypes;
    public static String[] productCodes, packageNames;
    public static String[] details;
    public static boolean specialPricing = false;
    /**
     * Multiplier applied to the entered amount when hasRate is set; "0" disables scaling.
     */
    public static String rateFactor = "0";
    public static boolean hasRate = false;
    /**
     * Sell rate and price mode of the selected plan row; they drive the sellerId "1" branches of
     * both calculators.
     */
    private static double sellRate = 0;
    private static int priceMode = 0;
    /**
     * Unit type of the selected plan row, choosing the formula in the sellerId "0" branches.
     */
    public static int unitType = 0;
    public static boolean hasLoan = false;
    /**
     * Extra amount added before applying the sell rate when hasLoan is set; lookupPricing reloads
     * it from a system parameter on each call.
     */
    static double loanAmount = 0;
    /**
     * Last accepted server reply; it stays empty until a response with status OK or HOLD has
     * arrived.
     */
    static String[] lastResult = new String[]{};

    /**
     * Shows a blocking progress dialog, encrypts the user and operation ids with the shared key,
     * and starts a background request. The request's callback dismisses the dialog and stores the
     * reply in lastResult.
     */
    public static String[] sendOperation(Context context, String userId, String operationId) {

        showProgress(context);

        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        // Parameter values travel as "Name;value" pairs after the session id in slot 0.
        params[1] = "UserID;" + WebAPIAsync.oid;

        try {

            params[2] = "UserToken;" + Crypto.encrypt(userId, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(operationId, WebAPIAsync.decryptKey);

            pendingRequest = new WebAPIAsync(new WebListener() {
                @Override
                public void onResult(String result, String msg) {

                    progressDialog.dismiss();
                    // A reply is '#'-separated; it needs at least six fields, since fields 1, 2
                    // and 5 are kept.
                    String[] res = msg.split("#");

                    // Comparing the upper-cased status accepts "ok", "Hold" and other casings
                    // alike; any other status leaves lastResult unchanged.
                    if (res[0].toUpperCase().equals("OK") || res[0].toUpperCase().equals("HOLD")) {
                        lastResult = new String[]{res[1], res[2], res[5]};
                    }
                }

                @Override
                public void onStart2(String msg) {

                }

                @Override
                public void onCancel2() {

                }
            });

            // The session id also serves as the action name read by the request class, so it is
            // set before execute.
            WebAPIAsync.actionName = params[0];
            pendingRequest.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the request runs asynchronously, so this is the result of the previous response
        return lastResult;
    }

    /**
     * Computes a price by scaling the amount upward with rounding up. sellerId "0" picks a formula
     * by unitType using ratio, and sellerId "1" picks one by priceMode using sellRate. Any other
     * sellerId, or an exception such as a null Double being unboxed, yields an empty array.
     */
    @SuppressLint("DefaultLocale")
    public static String[] calculateWithRate(Double amount, Double basePrice, Double discount, Double fixedFee,
                                             String sellerId, String sellType, String userId, String operationId, Context context) {
        String[] res = new String[]{};
        try {
            if (sellerId.equals("0"))
            {


                if (Recharge.unitType == 1) {

                    // This branch tests the static userType rather than the sellType argument; for
                    // "2" the amount is returned unchanged.
                    if (Recharge.userType.equals("2")) {

                        res = new String[]{String.valueOf(amount)};

                    } else {
                        // Example: amount 100 and ratio 1.5 give ceil(150.0), returned as "150.0".
                        res = new String[]{String.valueOf(Math.ceil(amount * ratio))};
                    }
                } else if (Recharge.unitType == 2) {

                    if (sellType.equals("2")) {
                        res = new String[]{String.valueOf(amount)};
                    } else {

                        // Flat charge: the ratio alone, rounded up, with the amount ignored.
                        res = new String[]{String.valueOf(Math.ceil(ratio))};
                    }
                } else if (Recharge.unitType == 3) {
                    if (sellType.equals("2")) {
                        res = new String[]{String.valueOf(amount)};

                    } else {

                        // Additive charge: amount 100 and ratio 2.5 give ceil(102.5) = 103.0.
                        res = new String[]{String.valueOf(Math.ceil(amount + ratio))};
                    }
                } else if (Recharge.unitType == 4) {

                    if (sellType.equals("2")) {
                        res = new String[]{String.valueOf(amount)};
                    } else {
                        double temp = 0.0;
                        // Base price replaces the amount only when it is non-null and non-zero;
                        // otherwise the amount is scaled.
                        if (basePrice != null && basePrice != 0) {
                            temp = basePrice;
                        } else {
                            temp = amount;
                        }
                        res = new String[]{String.valueOf(Math.ceil(temp * ratio))};

                    }


                } else if (Recharge.unitType == 5)
                {
                    if (sellType.equals("2"))
                    {
                        res = new String[]{String.valueOf(amount)};
                    } else {
                        double temp = 0.0;
                        // Same rule as unit type 4, using the fixed fee instead of the base price.
                        if (fixedFee != null && fixedFee != 0) {
                            temp = fixedFee;
                        } else {
                            temp = amount;
                        }
                        res = new String[]{String.valueOf(Math.ceil(temp * ratio))};

                    }
                } else {
                    // no local rule for this unit type: ask the server
                    res = sendOperation(context, userId, operationId);
                }
            } else if (sellerId.equals("1"))
            {
                // Within this branch, a sellType other than "1" or "2" leaves res empty for price
                // modes 1 and 3.
                if (Recharge.priceMode == 1) {
                    if (sellType.equals("2")) {
                        if (hasLoan) {
                            // Example: discount 10, loan 120 and sellRate 2 give ceil(130 × 2) =
                            // 260.0.
                            res = new String[]{String.valueOf(Math.ceil((discount + loanAmount) * sellRate))};
                        } else {
                            res = new String[]{String.valueOf(Math.ceil(discount * sellRate))};
                        }
                    } else if (sellType.equals("1")) {
                        res = new String[]{String.valueOf(Math.ceil(amount * sellRate))};
                    }
                } else if (Recharge.priceMode == 2) {
                    // Flat price mode: the sell rate itself, rounded up, whatever the amount.
                    res = new String[]{String.valueOf(Math.ceil(sellRate))};
                } else if (Recharge.priceMode == 3) {
                    if (sellType.equals("2")) {
                        if (hasLoan) {
                            res = new String[]{String.valueOf(Math.ceil(discount + loanAmount + sellRate))};
                        } else {
                            res = new String[]{String.valueOf(Math.ceil(discount + sellRate))};
                        }
                    } else if (sellType.equals("1")) {
                        res = new String[]{String.valueOf(Math.ceil(amount + sellRate))};
                    }
                } else if (Recharge.priceMode == 4) {
                    if (sellType.equals("2")) {
                        if (hasLoan) {
                            // Modes 4 and 5 treat every sellType other than "2" like "1", scaling
                            // the entered amount.
                            res = new String[]{String.valueOf(Math.ceil((basePrice + loanAmount) * sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(basePrice * sellRate))};
                    } else {
                        res = new String[]{String.valueOf(Math.ceil(amount * sellRate))};
                    }
                } else if (Recharge.priceMode == 5) {
                    if (sellType.equals("2")) {
                        if (hasLoan) {
                            res = new String[]{String.valueOf(Math.ceil((fixedFee + loanAmount) * sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(fixedFee * sellRate))};
                    } else {
                        res = new String[]{String.valueOf(Math.ceil(amount * sellRate))};
                    }
                } else {
                    // no local rule for this price mode: ask the server
                    res = sendOperation(context, userId, operationId);
                }
            }
        } catch (Exception e) {
            // On failure the partial result is discarded, so callers see an empty array.
            Log.v("exx2", e.getMessage());
            res = new String[]{};
        }
        return res;
    }

    /**
     * Reverse of calculateWithRate: it divides by or subtracts the rate to get units from a price.
     * For sellType "2" under sellerId "1", it instead scales open1, open2 or basePrice upward. An
     * exception leaves whatever res held, usually an empty array.
     */
    public static String[] calculateSellPrice(double amount, String sellerId, String sellType, String userId, String operationId, Context context, Double open1, Double open2) {
        String[] res = new String[]{};
        try {
            if (sellerId.equals("0"))
            {
                if (Recharge.unitType == 1 || Recharge.unitType == 4 || Recharge.unitType == 5)
                {
                    if (sellType.equals("2"))
                    {
                        res = new String[]{String.valueOf(amount)};
                    } else if (sellType.equals("1")) {
                        // Special pricing applies to unit types 1 and 5 only; for an operator code
                        // other than the two tested here, res stays empty.
                        if(Recharge.specialPricing && Recharge.unitType!=4){
                            if(operatorCode.equals("72")){
                                String specialPrice = Recharge.service.getSysParamOr("SabaFoneSellPrice", "12");
                                // Example: amount 240 and ratio 2 give 120, and a parameter value
                                // of 4 then gives "30.0". Unlike the plain path, this result is
                                // not rounded.
                                res = new String[]{String.valueOf(Double.parseDouble(String.valueOf(amount / ratio)) / Double.parseDouble(specialPrice))};

                            }
                            else{
                                if(operatorCode.equals("81")){
                                    String specialPrice = Recharge.service.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                                    res = new String[]{String.valueOf(Double.parseDouble(String.valueOf(amount / ratio)) / Double.parseDouble(specialPrice))};

                                }
                            }
                        }
                        else
                            res = new String[]{String.valueOf(Math.ceil(amount / ratio))};
                    }
                } else if (Recharge.unitType == 2)
                {
                    if (sellType.equals("2"))
                    {

                        res = new String[]{String.valueOf(amount)};
                    }
                    else {

                        // Flat unit type: the result is the ratio itself, independent of the
                        // amount.
                        res = new String[]{String.valueOf(ratio)};

                    }

                } else if (Recharge.unitType == 3)
                {
                    if (sellType.equals("2"))
                    {
                        res = new String[]{String.valueOf(amount)};
                    } else {
                        // Undoes the additive rule: amount 103 and ratio 2.5 give "100.5", with no
                        // rounding.
                        res = new String[]{String.valueOf(amount - ratio)};
                    }

                } else {
                    // no local rule for this unit type: ask the server
                    res = sendOperation(context, userId, operationId);
                }
            } else if (sellerId.equals("1"))
            {
                // A sellerId "1" with a sellType other than "1" or "2" returns an empty array.
                if (sellType.equals("1")) {
                    if (priceMode == 1 || priceMode == 4 || priceMode == 5) {
                        if(Recharge.specialPricing && Recharge.unitType!=4){
                            if(operatorCode.equals("72")){
                                String specialPrice = Recharge.service.getSysParamOr("SabaFoneSellPrice", "12");
                                // Same two-step division as the sellerId "0" path, but by
                                // sellRate.
                                res = new String[]{String.valueOf(Double.parseDouble(String.valueOf(amount / sellRate)) / Double.parseDouble(specialPrice))};

                            }
                            else{
                                if(operatorCode.equals("81")){
                                    String specialPrice = Recharge.service.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                                    res = new String[]{String.valueOf(Double.parseDouble(String.valueOf(amount / sellRate)) / Double.parseDouble(specialPrice))};

                                }
                            }
                        }
                        else
                            res = new String[]{String.valueOf(Math.floor(amount / sellRate))};
                    } else if (priceMode == 2)
                    {
                        // Rounds down here, whereas the sellType "2" branch rounds up.
                        res = new String[]{String.valueOf(Math.floor(sellRate))};
                    } else if (priceMode == 3)
                    {
                        // Subtracts the rate, for example 100 − 2.5 = "97.5".
                        res = new String[]{String.valueOf(amount - sellRate)};
                    } else {
                        // no local rule for this price mode: ask the server
                        res = sendOperation(context, userId, operationId);
                    }
                } else if (sellType.equals("2")) {
                    if (priceMode == 1) {
                        if (hasLoan) {
                            // open1 takes the role that discount has in calculateWithRate;
                            // lookupPricing passes discount here.
                            res = new String[]{String.valueOf(Math.ceil((open1 + loanAmount) * sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(open1 * sellRate))};
                    } else if (priceMode == 2) {
                        res = new String[]{String.valueOf(Math.ceil(sellRate))};
                    } else if (priceMode == 3) {
                        if (hasLoan) {
                            res = new String[]{String.valueOf(Math.ceil(open1 + loanAmount + sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(open1 + sellRate))};
                    } else if (priceMode == 4) {
                        if (hasLoan) {
                            res = new String[]{String.valueOf(Math.ceil((Recharge.basePrice + loanAmount) * sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(Recharge.basePrice * sellRate))};
                    } else if (priceMode == 5) {
                        if (hasLoan) {
                            res = new String[]{String.valueOf(Math.ceil((open2 + loanAmount) * sellRate))};
                        } else
                            res = new String[]{String.valueOf(Math.ceil(open2 * sellRate))};
                    } else {
                        // no local rule for this price mode: ask the server
                        res = sendOperation(context, userId, operationId);
                    }
                }
            }
        } catch (Exception e) {
            // The catch does not reset res, so a value set before the failure is still returned.
            Log.v("ex1", e.getMessage());

        }
        return res;
    }

    /**
     * Returns {oldAmount, price, amountText}, or a computation's raw array when no single price
     * came back. It refreshes all static pricing state first, so calculateSellPrice and
     * calculateWithRate depend on it having run for the same operator. If the operator has no
     * price-plan rows, the price is the amount itself, optionally scaled, rounded to a whole
     * number.
     */
    public static String[] lookupPricing(Context context, String chosenOperator, String sellType, String oldAmount, String objectId, String time, String alfa) {
        service = WebServiceClient.repository;
        operatorCode = chosenOperator;
        // The loan amount is re-read on every call, so changes to the parameter take effect at the
        // next lookup.
        loanAmount = Double.parseDouble(service.getSysParamOr("PrepaidLoanAmount", "120.0"));
        if (pricingOption.equals("0")) {
            pricingOption = service.getSysParamOr("UserPricingPlanOption", "2");
        }
        String[] res = new String[3];

        // Index 1 of the transaction-type info is the user type; with no info the user type
        // defaults to "1".
        userInfo = service.getTransactionTypeInfo(chosenOperator);
        if (userInfo != null && userInfo.length != 0) {
            userType = userInfo[1];

            // Prepaid mode needs both pricing option "1" and user type "2".
            if (pricingOption.equals("1") && userType.equals("2")) {
                isPrepaid = true;
            } else {
                isPrepaid = false;
            }

        } else {

            userType = "1";
            isPrepaid = false;
        }



        // Each row holds product code, package name, unit count, unit price, rate type and price
        // in columns 0 to 5.
        table = service.getPricePlanDetails(chosenOperator);
        if (table != null && table.length != 0) {

            // Without a category key, the entered amount doubles as the display text until details
            // are loaded below.
            if (!alfa.equals("")) {
                details = service.getCategoryDetails(chosenOperator, alfa);
            } else {
                amountText = oldAmount;
            }

            try {

                // Arrays are reallocated to the new table size on every lookup, so indexes always
                // match the current table.
                productCodes = new String[table.length];
                packageNames = new String[table.length];
                unitCounts = new int[table.length];
                unitPrices = new double[table.length];
                rateTypes = new int[table.length];
                prices = new double[table.length];

                if (table.length > 0) {
                    for (int i = 0; i < table.length; i++) {
                        productCodes[i] = table[i][0];
                        packageNames[i] = table[i][1];
                        unitCounts[i] = Integer.parseInt(table[i][2]);
                        // Thousands separators are removed before parsing, so "1,250.5" becomes
                        // 1250.5.
                        unitPrices[i] = Double.parseDouble(table[i][3].replace(",", ""));
                        rateTypes[i] = Integer.parseInt(table[i][4]);
                        prices[i] = Double.parseDouble(table[i][5].replace(",", ""));
                    }
                }
            } catch (Exception e) {
                // Any malformed row stops the lookup with the amount returned unchanged in both
                // price slots.
                Log.v("xxxx", e.getMessage());
                res = new String[]{oldAmount, oldAmount, amountText};
                return res;
            }

            try {
                // Details columns 1 to 5 are base price, fixed fee, discount, amount text and
                // category name; with no details, the fee, discount, text and name are cleared.
                details = service.getCategoryDetails(chosenOperator, alfa);

                if (details == null || details.length == 0) {
                    fixedFee = 0.0;
                    discount = 0.0;
                    amountText = "";
                    categoryName = "";
                } else {
                    basePrice = Double.parseDouble(details[1].replace(",", ""));
                    fixedFee = Double.parseDouble(details[2].replace(",", ""));
                    discount = Double.parseDouble(details[3].replace(",", ""));
                    amountText = details[4];

                    categoryName = details[5];
                }
            } catch (Exception e) {
                Log.v("Ezzzz", e.getMessage());
            }

            // Example: old amount "1,000" with rate factor "1.5" gives 1500.0.
            if (hasRate && !rateFactor.equals("0")) {
                amount = Double.parseDouble(oldAmount.replace(",", "")) * Double.parseDouble(rateFactor);
            } else {
                amount = Double.parseDouble(oldAmount.replace(",", ""));
            }

            // Default result: the amount unchanged. It is also what is returned when pricingOption
            // is neither "1" nor "2".
            res = new String[]{oldAmount, oldAmount, amountText};
            switch (pricingOption) {
                case "1":
                    // The first row whose package equals the category name ends the loop. Rows
                    // named "ALL" for the operator are priced as the loop goes, so the last one
                    // seen before that point wins.
                    for (int i = 0; i < table.length; i++) {
                        if (packageNames[i].equals(categoryName)) {
                            // A category match for another operator still ends the lookup,
                            // returning whatever res holds so far.
                            if (operatorCode.equals(productCodes[i])) {
                                ratio = unitPrices[i];
                                unitType = unitCounts[i];
                                sellRate = prices[i];
                                priceMode = rateTypes[i];
                                // Argument order shifts here: sellType is passed as sellerId,
                                // userType as sellType, objectId and time as the ids, and discount
                                // and fixedFee as open1 and open2.
                                res = calculateSellPrice(amount, sellType, userType, objectId, time, context, discount, fixedFee);
                                if (res.length == 1) {
                                    return new String[]{String.valueOf(oldAmount), res[0], amountText};
                                }
                            }
                            return res;
                        }
                        // only an "ALL" entry of the chosen operator applies past this point
                        if (!packageNames[i].equals("ALL") || !operatorCode.equals(productCodes[i])) {
                            continue;
                        }
                        ratio = unitPrices[i];
                        unitType = unitCounts[i];
                        sellRate = prices[i];
                        priceMode = rateTypes[i];
                        // Each matching "ALL" row overwrites res, so a later row replaces an
                        // earlier one's price.
                        res = calculateSellPrice(amount, sellType, userType, objectId, time, context, discount, fixedFee);

                        if (res.length == 1) {
                            res = new String[]{String.valueOf(oldAmount), res[0], amountText};
                        }
                    }

                    return res;
                case "2": {
                    // A row matching both category and operator returns at once; "ALL" rows of the
                    // operator update res and the loop continues.
                    for(int i=0;i<table.length;i++){
                        if(packageNames[i].equals(categoryName) && operatorCode.equals(productCodes[i])){
                            // sellType is passed as sellerId, so "0" selects the unit-type rules,
                            // which read only ratio and unitType; that is why only those two are
                            // copied here.
                            if(sellType.equals("0")){

                                ratio=unitPrices[i];
                                unitType=unitCounts[i];

                                res=calculateWithRate(amount,basePrice,discount,fixedFee,sellType,userType,objectId,time,context);
                                if(res.length==1){
                                    res = new String[]{oldAmount,res[0],amountText};
                                }
                                return res;
                            }
                            // Other sell types reach the price-mode rules, which read sellRate and
                            // priceMode.
                            sellRate=prices[i];
                            priceMode=rateTypes[i];

                            res=calculateWithRate(amount,basePrice,discount,fixedFee,sellType,userType,objectId,time,context);
                            if(res.length==1){
                                res = new String[]{oldAmount,res[0],amountText};
                            }
                            return res;
                        }
                        // only an "ALL" entry of the chosen operator applies past this point
                        if(!packageNames[i].equals("ALL") || !operatorCode.equals(productCodes[i])){
                            continue;
                        }

                        // For the "ALL" fallback, an empty category key or empty amount text falls
                        // back to the entered amount as the display text.
                        if(sellType.equals("0")){
                            if(alfa.equals("")||amountText.equals("")){
                                amountText = oldAmount;
                            }
                            ratio=unitPrices[i];
                            unitType=unitCounts[i];

                            res=calculateWithRate(amount,basePrice,discount,fixedFee,sellType,userType,objectId,time,context);
                            if(res.length==1){
                                res = new String[]{oldAmount,res[0],amountText};
                            }
                        }
                        else{
                            sellRate=prices[i];
                            priceMode=rateTypes[i];

                            res=calculateWithRate(amount,basePrice,discount,fixedFee,sellType,userType,objectId,time,context);
                            if(res.length==1){
                                String sellPrice=res[0];

                                if(alfa.equals("")||amountText.equals("")){
                                    amountText = oldAmount;
                                }
                                res = new String[]{oldAmount,sellPrice,amountText};
                            }
                        }
                    }
                }
            }

            // Reached after the "ALL" scan or for any other pricingOption value.
            return res;
        }

        // no price plan for this operator: use the amount itself
        details = service.getCategoryDetails(chosenOperator, alfa);

        // Column 4 of the details is the amount text; missing details show the entered amount.
        if (details == null) {
            amountText = oldAmount;
        } else {
            amountText = details[4];
        }

        // Special pricing divides the amount by a per-operator system parameter; other operators
        // keep it as entered. The rate factor, when set, multiplies instead.
        if (!hasRate || rateFactor.equals("0")) {
            if (specialPricing && chosenOperator.equals("81")) {
                String specialPrice = service.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                amount = Double.parseDouble(oldAmount) / Double.parseDouble(specialPrice);
            } else if (specialPricing && chosenOperator.equals("72")) {
                String specialPrice = service.getSysParamOr("SabaFoneSellPrice", "12");
                amount = Double.parseDouble(oldAmount) / Double.parseDouble(specialPrice);
            } else {
                amount = Double.parseDouble(oldAmount);
            }
        } else {
            amount = Double.parseDouble(oldAmount) * Double.parseDouble(rateFactor);
        }

        // Math.round yields a whole number, so 1500.0 is returned as "1500" with no decimal part.
        return new String[]{oldAmount, String.valueOf(Math.round(amount)), amountText};
    }

    /**
     * Opens an SMS composer addressed to the stored phone number, with the stored id and the
     * encrypted operation id joined by '#' as the body. Any failure is reported with a dialog and
     * a toast instead of being thrown.
     */
    public static void sendRechargeSms(Context context, String operationId) {

        try {

            context.getSharedPreferences("sms", Context.MODE_PRIVATE);
            String source = App.storage.get("OID");
            String to = App.storage.get("PHONENUM");
            String message = source + "#" + Crypto.encrypt(operationId, WebAPIAsync.decryptKey);

            // The "smsto:" scheme plus the "sms_body" extra pre-fills recipient and text; the user
            // still sends the message.
            Uri uri = Uri.parse("smsto:" + to);
            Intent intent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // only let the default SMS app handle the message
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("sms_body", message);

                // With no default SMS app the package is left unset, so Android lets any matching
                // app take the intent.
                if (defaultSmsPackageName != null)// Need to make sure we
                // have a default sms app
                {
                    intent.setPackage(defaultSmsPackageName);
                }

                context.startActivity(intent);

            } else {

                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("sms_body", message);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            // Both the dialog and the toast are shown, the toast carrying the exception text.
            WebAPIAsync.showMessageDialog(
                    context,
                    context.getResources().getString(
                            R.string.act_sendsmsfail),
                    context.getResources().getString(
                            R.string.act_fail));
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared progressDialog reference each time, so only the latest dialog can be
     * dismissed through it.
     */
    public static void showProgress(Context context) {

        // The dialog theme id comes from a string resource parsed as an integer; a non-numeric
        // value throws here.
        progressDialog = new ProgressDialog(
                context,
                Integer.parseInt(context.getResources()
                        .getString(R.string.act_dialog_style)));

        progressDialog.setTitle(context.getResources().getString(
                R.string.act_sending_id));
        progressDialog.setMessage(context.getResources().getString(
                R.string.act_waiting_id));

        // Not cancelable, so the dialog stays until the request callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
