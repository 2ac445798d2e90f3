/*
 * Gathers the inputs for a SIM transfer and sends them to the server as a TRANSUIMTOCLIENT
 * request. Tapping the from or to field records which one in the static target and fetches the
 * client list for the current request and SIM type. It then opens Sim_Client_Info in select mode,
 * whose callback writes the chosen number into the field that target names. The user field is
 * filled the same way through UsersList and its static listener. Submit runs validateInput and
 * then submitTransfer, which on success or HOLD stores the returned balance and refreshes
 * MainActivity's balance views.
 */
package com.ralrofen.mobile.nc.app.sim_store;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.WebServiceClient;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.BaseActivity;
import com.ralrofen.mobile.nc.app.MainActivity;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;

import listeners.UserSelectListener;

public class Transfer_Sim extends BaseActivity {
    EditText countInput, amountInput;
    TextView userIdView, fromView, toView;
    RadioGroup simTypeGroup;
    Button submitButton, cancelButton;
    Context context;
    /**
     * Public and static, so its value is shared by all instances. It is read only when building
     * the client-list token.
     */
    public static String requestType = "1";
    /**
     * Shared with the static client listener registered in onCreate: 1 means the from field and 2
     * means the to field. Any other value makes a selection change nothing.
     */
    static int target;
    /**
     * Set to "1" when rdonew is checked and "2" for rdomissed. It stays "1" until the radio group
     * reports a change.
     */
    String simType = "1";
    /**
     * Stays null until a user is picked in UsersList, and is written into the transfer token as
     * is.
     */
    String selectedUserId;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.sim_transfer_activity);

        context = this;
        userIdView  = findViewById(R.id.txtUserId);
        countInput  = findViewById(R.id.sim_count);
        fromView    = findViewById(R.id.from);
        toView      = findViewById(R.id.to_sim);
        amountInput = findViewById(R.id.gomla_Amount);
        // Starting at "0" means validateInput's amount check passes unless the user clears the
        // field.
        amountInput.setText("0");
        submitButton = findViewById(R.id.btn_submit);
        cancelButton = findViewById(R.id.btn_cncle);
        simTypeGroup = findViewById(R.id.rdo_sim_type);

        simTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rdonew) {
                    simType = "1";
                } else if (i == R.id.rdomissed) {
                    simType = "2";
                }
            }
        });

        ImageButton btn_back = toolbar.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        userIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UsersList.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Registered on every onCreate, replacing the earlier static listener so that picks write
        // into this instance's views.
        UsersList.setListener(new UserSelectListener() {
            @Override
            public void onUserSelected(String userId, String userName) {
                userIdView.setText(userName);
                selectedUserId = userId;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    submitTransfer();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = 1;
                fetchClientList();
            }
        });

        toView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = 2;
                fetchClientList();
            }
        });

        // Replaces the static listener in Sim_Client_Info, so numbers chosen there land in this
        // instance's from or to view according to target.
        Sim_Client_Info.setClientListener(new Sim_Client_Info.ClientSelectionListener() {
            @Override
            public void onClientSelected(String selectedNumber) {
                if (target == 1) {
                    fromView.setText(selectedNumber);
                } else if (target == 2) {
                    toView.setText(selectedNumber);
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Server calls
    // -----------------------------------------------------------------------

    private void fetchClientList() {
        String currT = WebAPIAsync.tokenKey + "#"
                + WebAPIAsync.touchTimestamp() + "#"
                + "GETCLIENTUIMS" + "#"
                + Crypto.getDeviceInfo(context);

        // The token carries the device id, an empty field, the request type and the SIM type. For
        // example, request type 1 with rdomissed checked gives D##1#2 for device D.
        String operTok = WebAPIAsync.deviceId + "##" + requestType + "#" + simType;

        String[] args = new String[4];
        args[0] = WebServiceClient.sessionId;
        args[1] = "UserID;" + WebAPIAsync.oid;

        try {
            args[2] = "UserToken;"      + Crypto.encrypt(currT,   WebAPIAsync.decryptKey);
            args[3] = "OperationToken;" + Crypto.encrypt(operTok, WebAPIAsync.decryptKey);

            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String s) {}

                @Override
                public void onCancel2() {}

                @Override
                public void onResult(String s, String s1) {
                    Resources res = context.getResources();
                    String[] response = s1.split(res.getString(R.string.smstext_parser));
                    int status = response[0].toUpperCase().equals(res.getString(R.string.act_status_success))
                            ? 0 : response[0].toUpperCase().equals("HOLD") ? 1 : 2;

                    Toast toast;
                    if (status == 0 || status == 1) {
                        if (response.length > 1 && !response[1].equals("") && !response[1].equals("0")) {
                            Intent intent = new Intent(context, Sim_Client_Info.class);
                            // Must be set before the list opens so that a tap hands the number
                            // back through the listener instead of calling the server again.
                            Sim_Client_Info.pickMode = false;
                            intent.putExtra("ClintInfo", response[1]);
                            // typee 2 routes the records through populateClients, which reads
                            // columns from 0.
                            intent.putExtra("typee", 2);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return;
                        }
                        toast = Toast.makeText(context, "لا يوجد بيانات لعرضها", Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context, s1, Toast.LENGTH_LONG);
                    }
                    toast.show();
                }
            }).execute(args);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(),
                    context.getResources().getString(R.string.act_warning));
        }
    }

    private void submitTransfer() {
        // Shown before the request is built. It is dismissed on cancel and in both reply branches.
        WebServiceClient.showProgress(context);
        String currT = WebAPIAsync.tokenKey + "#"
                + WebAPIAsync.touchTimestamp() + "#"
                + "TRANSUIMTOCLIENT" + "#"
                + Crypto.getDeviceInfo(context);

        // Fields are joined with '#' in this order: user id, from, to, count, amount. For example,
        // user 5, from 100, to 200, count 10 and amount 0 give 5#100#200#10#0.
        String operTok = selectedUserId
                + "#" + fromView.getText().toString()
                + "#" + toView.getText().toString()
                + "#" + countInput.getText().toString()
                + "#" + amountInput.getText().toString();

        String[] args = new String[4];
        args[0] = WebServiceClient.sessionId;
        args[1] = "UserID;" + WebAPIAsync.oid;

        try {
            args[2] = "UserToken;"      + Crypto.encrypt(currT,   WebAPIAsync.decryptKey);
            args[3] = "OperationToken;" + Crypto.encrypt(operTok, WebAPIAsync.decryptKey);

            new WebAPIAsync(new WebListener() {
                @Override
                public void onStart2(String s) {}

                @Override
                public void onCancel2() {
                    WebServiceClient.dismissProgress();
                }

                @Override
                public void onResult(String s, String s1) {
                    Resources res = context.getResources();
                    String[] response = s1.split(res.getString(R.string.smstext_parser));
                    int status = response[0].toUpperCase().equals(res.getString(R.string.act_status_success))
                            ? 0 : response[0].toUpperCase().equals("HOLD") ? 1 : 2;

                    if (status == 0 || status == 1) {
                        WebServiceClient.dismissProgress();
                        Toast.makeText(context, response[1], Toast.LENGTH_SHORT).show();
                        // Success and HOLD replies are read as at least three fields, with the
                        // message at index 1 and the new balance at index 2. The balance is stored
                        // in the shared field before the main screen's views are refreshed.
                        WebAPIAsync.balance = response[2];
                        MainActivity.refreshBalanceViews();

                        // HOLD only shows a pending dialog; the sound is played only for a plain
                        // success.
                        if (response[0].toUpperCase().equals("HOLD")) {
                            String msg = "العملية قيد التنفيذ";
                            WebAPIAsync.showMessageDialog(context, msg,
                                    context.getResources().getString(R.string.act_warning));
                        } else {
                            // Success: play a confirmation sound if sound is enabled.
                            MediaPlayer sound = MediaPlayer.create(context, R.raw.succ_op);
                            // The single = stores the SoundVal preference into
                            // WebAPIAsync.soundEnabled and then tests it, so the shared flag is
                            // refreshed on every successful transfer.
                            if (WebAPIAsync.soundEnabled = App.storage.getBoolean("SoundVal")) {
                                sound.start();
                            } else {
                                sound.stop();
                            }
                            String msg = context.getResources().getString(R.string.success_proc);
                            WebAPIAsync.showMessageDialog(context, msg,
                                    context.getResources().getString(R.string.act_succes));
                        }
                    } else {
                        // Failure
                        WebServiceClient.dismissProgress();
                        // On failure the submit button switches to the fail text on red, and
                        // nothing in this class restores it.
                        submitButton.setText(context.getResources().getString(R.string.act_fail));
                        submitButton.setBackgroundColor(getResources().getColor(R.color.Red));

                        Toast toast;
                        // Replies with three or more fields show as "(field 1): field 2"; shorter
                        // ones show the whole raw reply.
                        if (response.length >= 3) {
                            toast = Toast.makeText(context, "(" + response[1] + "): " + response[2], Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(context, s1, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                }
            }).execute(args);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showMessageDialog(context, e.getMessage(),
                    context.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Returns true only when the amount is non-empty and either both from and to are filled, or
     * from is filled, to is empty and a count is given. For example, from 100 with count 10
     * passes, while to 200 with an empty from fails. The amount is checked only for emptiness and
     * never parsed.
     */
    public boolean validateInput() {
        // This local target hides the static target field of the same name.
        EditText target;
        String wrongMsg = "المبلغ الذي ادخلته غير صحيح";
        if (amountInput.getText().toString().isEmpty() || amountInput.getText().toString().equals("")) {
            Toast.makeText(context, wrongMsg, Toast.LENGTH_LONG).show();
            target = amountInput;
        } else {
            if (!toView.getText().toString().equals("")
                    && fromView.getText().toString().equals("")) {
                Toast.makeText(context, "قم بتعبئة حقل  بداية الشرائح", Toast.LENGTH_LONG).show();
            } else if ((!fromView.getText().toString().equals("")
                    && toView.getText().toString().equals("")
                    && !countInput.getText().toString().equals(""))
                    || (!fromView.getText().toString().equals("")
                    && !toView.getText().toString().equals(""))) {
                return true;
            } else {
                Toast.makeText(context, "عدد الشرائح الذي ادخلته غير صحيح", Toast.LENGTH_LONG).show();
            }
            target = countInput;
        }
        // setFocusable makes the chosen field able to take focus but does not move focus to it;
        // every path that reaches here returns false.
        target.setFocusable(true);
        return false;
    }
}
