/*
 * Shows a bottom-sheet dialog that lists the cards sold for one Wi-Fi network, takes a phone
 * number, and pays for and delivers the card the user taps. The constructor only shows the dialog,
 * so initViews must run next to bind its widgets and load the card list. The list comes from the
 * web service when a connection is active and from the local CategoryNwTable otherwise, and both
 * paths fill cardItems and a two-column grid. A valid tap stores the card's id, price and details
 * in static fields and opens YMDialog through startPayment. Its confirm callback then either calls
 * executePayment or sends an SMS key, and a successful web payment shows the returned card number,
 * which can be shared.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import app.model.Recharge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NcDatabaseHelper;
import app.util.PermissionActivity;
import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.PermLay;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.mobile_payment.YMDialog;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import dialog.BottomDialog;


import app.util2.ConfirmListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WifiCardPaymentView extends LinearLayout  {
    /**
     * networkName and networkId are read here but never assigned in this class, so they must be
     * set before initViews runs. cardCatId, cardPrice and cardDetails are filled when a card is
     * tapped. A non-empty presetPhone prefills the phone field.
     */
    static  String networkName,networkId,cardPrice,cardCatId,cardDetails,presetPhone="";
    /**
     * Holds one split server row per card: parseCardRows fills it, and rowsHandler reads fields 0,
     * 1, 2 and 4 of each row.
     */
    private String [][] cardRows;

    private RecyclerView recyclerView;
    private BottomDialog cardDialog,shareDialog;

    private NetworkAdapter cardAdapter;
    private ArrayList<NetworkItem> cardItems;

    private  CheckBox defaultCheck;
    ImageButton contactButton;
    Button resetButton;
    /**
     * Sent as TransId to YMDialog, passed to the pricing lookup, and placed first in the payment
     * payload and the SMS key.
     */
    String transId="102";
    int initialProgress=10;
    /**
     * Set from YMDialog.realCost once a payment is confirmed, and replaced by "0.0" when that
     * value is null or empty.
     */
    private String paymentAmount = "0";

    View.OnClickListener cardClickListener;

    AutoCompleteTextView phoneInput;
    TextView titleText;
    /**
     * Holds a copy of the row rowsHandler processed last; each row overwrites the previous copy.
     */
    private static String[] rowValues;
    private NcDatabaseHelper database;
    ProgressBar progressBar;
    private SharedPreferences preferences;
    private Set<String> phoneHistory;
    /**
     * Set by every constructor call and shared by all instances and by the static pickContact,
     * which casts it to Activity.
     */
    private static Context context;
    private static String itemType ="1";
    /**
     * Stays a single space until a payment reply with more than three fields supplies the card
     * number that the success and share dialogs show.
     */
    private static String cardNumber=" ";
    public WifiCardPaymentView(Context context) {
        super(context);
        WifiCardPaymentView.context = context;
// initViews looks up all its widgets inside this dialog, so the dialog has to exist before that
// method is called.
cardDialog = new BottomDialog(WifiCardPaymentView.context,0,0,R.layout.card_dialog,R.style.Theme_dialog,Gravity.BOTTOM,R.style.pop_anim_style);
     cardDialog.show();
    }

    @SuppressLint("HandlerLeak")
    private final Handler rowsHandler =new Handler(){
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void handleMessage(Message msg){
            // For a row ending "...!!E" with fields A,B,C,D,E, the item gets E, B and A first,
            // then an empty string, then C with the currency suffix. A row shorter than five
            // fields throws inside the try and is reported as a toast.
            if(cardRows!=null){
                try{
                    if(cardRows.length>0){
                        for (String[] rowsData :cardRows){
                            rowValues=new String[rowsData.length];
                            int rcount=0;
                            for (String dataObject:rowsData) {
                                rowValues[rcount]=dataObject;
                                rcount++;
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(GONE);
                            cardItems.add(new NetworkItem(rowsData[4],rowsData[1],rowsData[0],"",rowsData[2]+"  ريال ","",0,true,itemType));
                        }
                        // The adapter is rebuilt only after every row has been added. cardItems is
                        // never cleared here, so the list shows whatever it already held plus
                        // these rows.
                        cardAdapter=new NetworkAdapter(context,cardItems,cardClickListener);
                        recyclerView.setLayoutManager(new GridLayoutManager(context,2));
                        recyclerView.setAdapter(cardAdapter);
                    }
                }catch(Exception e){
                    Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
                }

            }
            // Runs even when cardRows is null, and casts context to Activity.
            WebAPIAsync.hideKeyboard((Activity) context);

        }
    };
    /**
     * Only numbers of exactly 9 characters are recorded, and the contains check leaves the set
     * unchanged for repeats.
     */
    private void addToHistory(String phone)
    {
        if(!(phoneHistory.contains(phone)))
        {
            if(phone.length()==9)
                phoneHistory.add(phone);
        }
    }

    /**
     * Called from the text watcher. If the first two digits are 77, 70, 71, 73 or the loaded YM
     * prefix, the text is left as typed. Other input beginning with 7 is trimmed back to "7"
     * unless it already has the full mobile length. Anything else is cleared. For example, "75"
     * becomes "7", and that re-enters the watcher and passes the one-character check. "12" is
     * emptied.
     */
    private void validatePrefix(String phone) {
        if (phone.length() >= 2) {
            String prefix = phone.substring(0, 2);
            if (prefix.equals("77") || prefix.equals(WebServiceClient.loadYmNumber()) || prefix.equals("70")
                    || prefix.equals("71") || prefix.equals("73")) {
                return;
            }
            if(phone.startsWith("7"))
            {
                if(phone.length()==WebServiceClient.loadMobileLength())
                {
                    // phone is the field's current text, so this normally skips setText, which
                    // would otherwise fire the text watcher again.
                    if(!phoneInput.getText().toString().equals(phone))
                        phoneInput.setText(phone);
                    WebAPIAsync.hideKeyboard((Activity)context);
                }
                else{
                    // The cursor is placed after the kept "7" so typing continues from there.
                    phoneInput.setText(phone.substring(0,1));
                    phoneInput.setSelection(1);
                }

            }
            else
                phoneInput.setText("");
        } else if (phone.length() >= 1) {
            if(!phone.substring(0,1).equals("7"))
                phoneInput.setText("");
        }
    }
    /**
     * Returns false when there is no active network. initViews uses the result to pick the web
     * load or the local table.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Gates card selection. Empty input and input whose length differs from loadMobileLength each
     * show an error dialog and return false.
     */
    private boolean validatePhone() {
        if (phoneInput.getText().toString().length() == 0) {
            WebAPIAsync.showMessageDialog(context,
                    "الرجاء ادخال رقم الهاتف لارسال رقم الكرت اليه !",
                    context.getResources().getString(R.string.act_error));
            phoneInput.setFocusable(true);
            return false;
        }
        else {

            if (phoneInput.getText().length()==WebServiceClient.loadMobileLength()) {
                return true;
            }
            else {
                WebAPIAsync.showMessageDialog(context,
                        "الرجاءالتأكد من ادخال رقم الهاتف بشكل صحيح!",
                        context.getResources().getString(R.string.act_error));
                phoneInput.setFocusable(true);
                return false;
            }
        }
    }
    /**
     * With READ_CONTACTS granted, opens the phone-number picker with request code 9, so the pick
     * returns to the activity's onActivityResult. Without it, opens PermLay with PermType 3 and
     * hands it the activity through PermLay.permContext.
     */
    private  static void pickContact(View v) {
        String permission = Manifest.permission.READ_CONTACTS;
        if(PermissionActivity.isPermissionGranted((Activity)context,permission)){
            Intent intent=new Intent(Intent.ACTION_PICK,Contacts.CONTENT_URI);
            intent.setType("vnd.android.cursor.dir/phone_v2");
            ((Activity)context).startActivityForResult(intent,9);
        }else{
            Intent p =new Intent((Activity)context, PermLay.class);
            p.putExtra("PermType",3);
            p.putExtra("PermDetail","لغرض  عرض اسماء العملاء الرجاء السماح للتطبيق الوصول الى جهات الاتصال");
            PermLay.permContext =(Activity)context;
            ((Activity)context).startActivity(p);
        }
    }


    private void loadCategories() {
        // The Handler is bound to the calling thread. The worker thread only waits briefly and
        // posts back, so the request itself is built on the calling thread once initViews has
        // returned.
        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String par=context.getResources().getString(R.string.smstext_parser);
                        // The user token joins tokenKey, a timestamp, the action name and device
                        // info with the parser string. The operation token is just networkId.
                        String tk = WebAPIAsync.tokenKey + par + WebAPIAsync.touchTimestamp() + par + "GetWiFiNetCats" + par + Crypto.getDeviceInfo(context);
                        String tk2 = networkId;
                        requestOperation(tk, tk2);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes phoneHistory under PaymentHistory in the activity's private preferences, the store
     * initViews reads. SharedPreferences.Editor applies clear() before any puts whatever the call
     * order, so this commit keeps PaymentHistory and drops every other key in that store.
     */
    private void saveHistory()
    {
        Activity activity = (Activity)context;
        SharedPreferences.Editor Pref = activity.getPreferences(Context.MODE_PRIVATE).edit();
        Pref.putStringSet("PaymentHistory", phoneHistory);
        Pref.clear();
        Pref.apply();
    }
    /**
     * Builds a new adapter from a snapshot of the history. onTextChanged calls it before
     * addToHistory, so a new number shows up only from the next change on.
     */
    private void updateSuggestions() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.auto_text, phoneHistory.toArray(new String[phoneHistory.size()]));
        phoneInput.setAdapter(adapter);
    }
    /**
     * Each of the three targets sends the same three lines: networkName, cardDetails and
     * cardNumber. Two of them address the number in the phone field, and the third is limited to
     * one package and wrapped in a chooser.
     */
    private void showShareDialog()
    {
        shareDialog = new BottomDialog(context,0,0,R.layout.share_bottom_dialog,R.style.Theme_dialog,Gravity.BOTTOM,R.style.pop_anim_style);

        LinearLayout wp_btn = (LinearLayout) shareDialog.findViewById(R.id.whatsapp);
        LinearLayout sms = (LinearLayout) shareDialog.findViewById(R.id.sms);
        LinearLayout tel = (LinearLayout) shareDialog.findViewById(R.id.telegram);
        wp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_VIEW);
                String url = "http://api.whatsapp.com/send?phone="+phoneInput.getText().toString()+"&text="+networkName+"\n"+cardDetails+"\n"+cardNumber;
                send.setData(Uri.parse(url));
                context.startActivity(send);
            }
        });
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms(cardNumber,phoneInput.getText().toString());
            }
        });
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.setPackage("org.telegram.messenger");
                sendIntent.putExtra(Intent.EXTRA_TEXT, networkName+"\n"+cardDetails+"\n"+cardNumber);
                context.startActivity(Intent.createChooser(sendIntent, null));
            }
        });
        shareDialog.show();
    }
    /**
     * token is the card number and os the destination number. On KitKat and later, the intent is
     * pinned to the default SMS app when one is set.
     */
    private void sendSms(String token, String os)
    {
        String message = networkName + "\n" + cardDetails + "\n" +token;
        Uri uri = Uri.parse("smsto:" + os);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            sendIntent.putExtra("sms_body", message);

            if (defaultSmsPackageName != null)
            { // Can be null in case that there is no default, then the user would be able to choose from a dialog.
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);
        }
        else
        {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            sendIntent.putExtra("sms_body", message);
            context.startActivity(sendIntent);
        }
    }
    /**
     * Sends the session id, UserID, and the encrypted user and operation tokens. The reply is
     * split by the parser string. OK or HOLD with a non-empty second field goes to parseCardRows,
     * and an empty second field shows the third field as a warning. ERROR shows the third field as
     * an error. Any other status is ignored.
     */
    private void requestOperation(String data,String o){
        try{
            String[] params=new String[]{WebServiceClient.sessionId,"UserID;"+ WebAPIAsync.oid,"UserToken;"+Crypto.encrypt(data,WebAPIAsync.decryptKey),"OperationToken;"+Crypto.encrypt(o,WebAPIAsync.decryptKey)};
            AsyncTask<String,Integer,String> w=new WebAPIAsync(new WebListener(){

                @Override
                public void onStart2(String id){}

                @Override
                public void onResult(String a,String messageData) {

                    WebServiceClient.dismissProgress();
                    String par=context.getResources().getString(R.string.smstext_parser);
                    String[] lserror=messageData.split(par);
                    if(lserror[0].toUpperCase().equals("OK")|| lserror[0].toUpperCase().equals("HOLD")){
                        if(!lserror[1].equals("")){
                            parseCardRows(lserror[1]);
                        }else{
                            WebAPIAsync.showMessageDialog(context, "خطاء   :"+lserror[2], context.getResources().getString(R.string.act_warning));
                        }
                    }else if(lserror[0].toUpperCase().equals("ERROR"))
                    {
                        WebAPIAsync.showMessageDialog(context, lserror[2], context.getResources().getString(R.string.act_error));
                    }
                }

                @Override
                public void onCancel2() {
                }

            });
            w.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    // Rows are separated by "::" and their fields by "!!"
    @SuppressLint("HandlerLeak")
    private  void parseCardRows(String actionData){
        final String smdata = actionData;
        // Bound to the calling thread, which is where onResult runs. The worker thread below just
        // sends it an empty message, so parsing happens back on this thread.
        final Handler handler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void handleMessage(Message msg) {
                cardRows = null;
                if (!smdata.equals("")) {
                    String[] lso = smdata.split("::");
                    if (lso.length > 0) {
                        // Each slot is replaced by the split array, so a row's real length is its
                        // field count plus one and not the 6 allocated here.
                        cardRows = new String[lso.length][6];
                        int i = 0;
                        for (String str : lso) {
                            String str2 = str + "";
                            // String.split drops trailing empty fields, so "!!0" is appended to
                            // keep them. For example, "a!!b!!" splits to [a, b], but "a!!b!!!!0"
                            // splits to [a, b, "", 0].
                            String[] lstr = (str2+"!!0").split("!!");
                            cardRows[i] = lstr;
                            i++;
                        }
                        // Hands the parsed rows to rowsHandler, which builds the list items.
                        rowsHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }


    // Advances the progress bar by 5 every second
    private void setProgressValue(final int progress) {

        // Each call sets the value and starts a thread that calls again a second later with
        // progress + 5, giving 10, 15, 20 and so on from initViews. ProgressBar clamps values
        // above its maximum.
        progressBar.setProgress(progress);
        final int v =5;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setProgressValue( progress+v);
            }
        }).start();
    }

    public void initViews()
    {
        // Starts a fresh item list, and must run after the constructor because every lookup below
        // reads cardDialog.
        cardItems = new ArrayList<>();
        database = WebServiceClient.repository;

        recyclerView = (RecyclerView) cardDialog.findViewById(R.id.card_recyclerview);
        contactButton = (ImageButton) cardDialog.findViewById(R.id.btn_load_cont1);
        phoneInput = (AutoCompleteTextView) cardDialog.findViewById(R.id.cstmr_Phone);
        resetButton = (Button) cardDialog.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });
        contactButton.setOnClickListener(v -> {
            pickContact(v);
        });
        // The grid stays hidden until rows arrive, and both load paths reveal it and hide the
        // progress bar.
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.addOnItemTouchListener(new Get_Cat_Activity.RecyclerItemClickListener(context,recyclerView, new Get_Cat_Activity.OnItemClickListener() {
          @Override public void onItemClick(View view, int position) {
              if(validatePhone()) {
                  // Strips the parentheses and the currency suffix added when the item was built,
                  // so "(12)" becomes "12" and "500" followed by the suffix becomes "500".
                  // cardDetails is the item's id and name on two lines.
                  cardCatId = cardItems.get(position).getInfo1().replace("(", "").replace(")", "").trim();
                  cardPrice = cardItems.get(position).getInfo3().replace("ريال", "").trim();
                  cardDetails=cardItems.get(position).getId().trim()+"\n"+cardItems.get(position).getName().trim();
                  startCardPayment();
              }
          }

          @Override public void onItemLongClick(View view, int position) {
          }
        }));
        titleText=cardDialog.findViewById(R.id.Nw_title);
        defaultCheck=cardDialog.findViewById(R.id.chk_pay_def);
        progressBar = cardDialog.findViewById(R.id.sProgressBar);
        defaultCheck.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        phoneInput.setFocusable(true);
        // Set before the watcher is added, so a preset number is neither validated nor recorded in
        // the history.
        if(!presetPhone.equals(""))
        {
            phoneInput.setText(presetPhone);
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For empty text, validatePrefix("") changes nothing.
                if (s != null && !s.equals("") && s.length()!=0) {
                    String pre = s.toString();
                    validatePrefix(pre);
                    updateSuggestions();
                    addToHistory(s.toString());
                    // At full mobile length the history is saved and the keyboard closed.
                    if (s.length() == WebServiceClient.loadMobileLength())
                    {
                        saveHistory();
                        WebAPIAsync.hideKeyboard((Activity) context);
                    }
                }
                else
                    validatePrefix("");
            }
        });
        // Suggestions appear after two typed characters.
        phoneInput.setThreshold(2);
        titleText.setText(networkName);

        if (isNetworkConnected())
        {
                // Starts the bar at 10 while the category request is made.
                setProgressValue(initialProgress);
                loadCategories();
        }
        else
        {
            // Single quotes in networkId are doubled so the value stays inside the SQL string
            // literal.
            String sqlStmt="SELECT * FROM CategoryNwTable WHERE NwID ='"+String.valueOf(networkId).replace("'", "''")+"'";
            Thread SelectThread=new Thread() {
                @Override
                @SuppressLint("Range")
                public void run() {Cursor cursor = database.runQuery(sqlStmt);
                    ((Activity) context).runOnUiThread(() -> {
                    if (cursor != null) {
                        try {
                            WebAPIAsync.hideKeyboard((Activity) context);
                            if(cursor.getCount()>0) {
                                while (cursor.moveToNext()) {
                                    progressBar.setVisibility(GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    // CatDesc, CatName, CatID and CatPrice fill the same
                                    // constructor positions as server fields 4, 1, 0 and 2.
                                    cardItems.add(new NetworkItem(cursor.getString(cursor.getColumnIndex("CatDesc")), cursor.getString(cursor.getColumnIndex("CatName")), cursor.getString(cursor.getColumnIndex("CatID")), ("") , cursor.getString(cursor.getColumnIndex("CatPrice"))+"  ريال ", "", 0, true, itemType));
                                }
                                cardAdapter = new NetworkAdapter(context,cardItems,cardClickListener); recyclerView.setLayoutManager(new GridLayoutManager(context,2)); recyclerView.setAdapter(cardAdapter);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(context,"Error"+ex.getMessage(),Toast.LENGTH_LONG).show();
                        }
                        cursor.close();
                    } else {

                        Toast.makeText(context,context.getResources().getString(R.string.db_misseddb),Toast.LENGTH_LONG).show();
                    }
                    });
                }
            };
            SelectThread.start();
        }

        //Handle phoneNumber select
        Wifi_PaymentActivity.setSelectionListener(new OnPhoneSelectedListener() {
            @Override
            public void onPhoneSelected(String phone) {
                phoneInput.setText(phone);
            }
        });
        Activity activity = (Activity)context;
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Loaded last, with an empty HashSet when nothing is stored yet. The watcher's history
        // calls depend on this set being present.
        phoneHistory = preferences.getStringSet("PaymentHistory", new HashSet<String>());

    }
    /**
     * Only payType 1 fills data through Recharge.lookupPricing. Its first three entries are read
     * as price, network name and image.
     */
    public  void startPayment(int payType){
        String[] data=new String[]{};
        String isDefaultWebVal = defaultCheck.isChecked() ? "1" : "0";
        if (payType == 1)
            data = Recharge.lookupPricing(context, transId, isDefaultWebVal, cardPrice, "", "", "");

        String price = data[0];
        String netName = data[1];
        String netImg = data[2];
        // YMDialog receives the phone number, price, network name and card details as its message.
        String[] smsTextAray = new String[]{phoneInput.getText().toString(), price, netName, cardDetails};
        Intent payIntent = new Intent(context, YMDialog.class);
        payIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        payIntent.putExtra("message", smsTextAray);
        payIntent.putExtra("checkAmount", true);
        payIntent.putExtra("TransId", transId);
        payIntent.putExtra("CardCount", true);
        payIntent.putExtra("isDefault", isDefaultWebVal);
        payIntent.putExtra("bysms", true);
        payIntent.putExtra("ServiceName", "تسديد شبكات الواي فاي ");
        payIntent.putExtra("CatID","");
        payIntent.putExtra("NetworkIsConnected", WebServiceClient.isActiveNetworkConnected(context));
        context.startActivity(payIntent);
        // Registered after the activity starts, and read when YMDialog confirms. payMethod "2"
        // pays through the web API, and "1" sends the recharge SMS.
        YMDialog.setResultListener(new ConfirmListener() {
            @Override
            public void onConfirm(boolean v) {
                if(v){
                    paymentAmount = YMDialog.realCost;
                    if (paymentAmount == null || paymentAmount.isEmpty())
                        paymentAmount = "0.0";
                    if (YMDialog.payMethod.equals("2")) {
                        WebAPIAsync.appContext = context;
                        executePayment();
                    }
                    else if(YMDialog.payMethod.equals("1"))
                    {
                        String recNumbr = YMDialog.cardNumber;
                        // The SMS key joins tokenKey, a timestamp, the default flag, transId,
                        // phone, category id, price, paid amount and YMDialog.cardNumber with "#".
                        String tkKey = WebAPIAsync.tokenKey + "#" + WebAPIAsync.touchTimestamp() + "#" + (defaultCheck.isChecked() ? "1" : "0") + "#" + transId + "#" + phoneInput.getText().toString() + "#" + cardCatId + "#" + cardPrice + "#" + paymentAmount + "#" + recNumbr;
                        Recharge.sendRechargeSms(context, tkKey);
                    }
                }
            }
        });
    }

    /**
     * The default checkbox selects DoAnyPaymentDefault or DoAnyPayment. The phone number is sent
     * only when YMDialog.smsOption is "1"; otherwise an empty number goes out.
     */
    public void executePayment() {
        String par=context.getResources().getString(R.string.smstext_parser);
        WebServiceClient.showProgress(context);
        String actionName = defaultCheck.isChecked()?"DoAnyPaymentDefault":"DoAnyPayment";
        String num = YMDialog.smsOption.equals("1") ? phoneInput.getText().toString() : YMDialog.smsOption.equals("2") ? "" : "";
        String token = YMDialog.cardNumber;
        String tk = WebAPIAsync.tokenKey + par + WebAPIAsync.touchTimestamp() + par + actionName + par + Crypto.getDeviceInfo(context);
        // The operation payload holds transId, number, category id, price, paid amount and card
        // token, joined by the parser string.
        String w= transId + par + num + par + cardCatId  + par + cardPrice  + par + paymentAmount + par + token;
        String[] params = new String[4];
        params[0] = WebServiceClient.sessionId;
        params[1] = "UserID;" + WebAPIAsync.oid;
        try {
            params[2] = "UserToken;" + Crypto.encrypt(tk, WebAPIAsync.decryptKey);
            params[3] = "OperationToken;" + Crypto.encrypt(w, WebAPIAsync.decryptKey);
            AsyncTask<String, Integer, String> task = new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String id) {
                }
                @Override
                public void onResult(String actionName, String resLt) {
                    WebServiceClient.dismissProgress();
                    String par = context.getResources().getString(R.string.smstext_parser);
                    String[] smsTextAray = resLt.split("" + par);
                    // On OK or HOLD, field 1 becomes the stored balance, and field 3, when
                    // present, becomes the card number shown in the success dialog. Other replies
                    // show fields 1 and 2 joined as a warning.
                    if (smsTextAray[0].toUpperCase().equals("OK") || smsTextAray[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.balance = smsTextAray[1];
                        if (smsTextAray.length > 3)
                            cardNumber = smsTextAray[3];

                        showSuccessDialog("تمت العملية بنجاح", cardDetails);
                         // get the sound context and resource
                        final MediaPlayer mp = MediaPlayer.create(context, R.raw.succ_op);

                        // Stores the SoundVal preference in WebAPIAsync.soundEnabled and plays the
                        // success sound only when it is true.
                        if(WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal"))
                        {
                            mp.start(); // start the sound file
                        }
                        else
                        {mp.stop();}// stop the sound file
                    }
                    else
                        WebAPIAsync.showMessageDialog(context, "" + smsTextAray[1] + smsTextAray[2], context.getResources().getString(R.string.act_warning));
                }
                @Override
                public void onCancel2() {
                    // A cancelled task closes the progress dialog and reports the send as failed.
                    WebServiceClient.dismissProgress();
                    WebAPIAsync.showMessageDialog(context, context.getResources().getString(R.string.act_sendsmsfail), context.getResources().getString(R.string.act_fail));
                }
            });
            WebAPIAsync.actionName = params[0];
            task.execute(params);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(), context.getResources().getString(R.string.act_warning));
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showSuccessDialog(String message,String body)
    {
        // Full-screen and not cancelable, so only the exit button closes it. It shows networkName,
        // the given body and cardNumber, and its share button opens showShareDialog.
        final Dialog wifi_success = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        wifi_success.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifi_success.setCancelable(false);
        wifi_success.setContentView(R.layout.success_dialog);
        Button share_btn = wifi_success.findViewById(R.id.share_btn);
        Button bt = (Button)wifi_success.findViewById(R.id.btn_exit);
        TextView succ_txt = (TextView)wifi_success.findViewById(R.id.succ_txt);
        TextView w_title = (TextView)wifi_success.findViewById(R.id.wifi_title);
        TextView w_detail = (TextView)wifi_success.findViewById(R.id.detail_wifi);
        TextView c_num = (TextView)wifi_success.findViewById(R.id.card_num);
        w_detail.setText(body);
        succ_txt.setText(message);
        w_title.setText(networkName);
        c_num.setText(cardNumber);
        wifi_success.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        share_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View wdv) {
                showShareDialog();
            }
        });
        bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View wdv) {
                wifi_success.dismiss();
            }
        });
        wifi_success.show();
    }



    /**
     * Called from a valid card tap, and runs the pricing and YMDialog flow with payType 1.
     */
    public void startCardPayment()
    {
        startPayment(1);
    }

}
