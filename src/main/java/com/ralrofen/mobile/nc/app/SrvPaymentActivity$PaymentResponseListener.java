/*
 * Receives the result of the price check started by submitOperation and splits it on the separator
 * given at construction. For an OK or HOLD status it shows a bill dialog whose confirm callback
 * then sends the real payment with the kept smsText.
 */
package com.ralrofen.mobile.nc.app;

import app.ui.BillDialog;

import com.ralrofen.mobile.nc.app.web.WebListener;

import app.util.WebServiceClient;

class SrvPaymentActivity$PaymentResponseListener implements WebListener {
    final String smsText;
    final String separator;
    final SrvPaymentActivity activity;

    SrvPaymentActivity$PaymentResponseListener(SrvPaymentActivity paymentActivity, String separator, String smsText) {
        this.activity = paymentActivity;
        this.separator = separator;
        this.smsText = smsText;
    }

    @Override
    public void onStart2(String startText) {
    }

    @Override
    public void onResult(String action, String response) {
        WebServiceClient.dismissProgress();

        // split treats the separator as a regular expression; the "#" passed by submitOperation
        // matches literally.
        String[] temp_ = response.split(this.separator);
        String status = temp_[0];
        // The status check ignores case. For OK or HOLD the response must have at least six parts,
        // or the index reads below throw. Any other status only dismisses the progress indicator.
        if ((status.toUpperCase().equals("OK")) || (status.toUpperCase().equals("HOLD"))) {
            String split_1_5 = temp_[1];
            String split_2_5 = temp_[2];
            String split_3_5 = temp_[3];
            String split_4_5 = temp_[4];
            String split_5_5 = temp_[5];
            // The bill shows the entered service number and the first two returned fields; both
            // currency labels are the rial string.
            String[] msgArguments1 = {this.activity.phoneInput.getText().toString(), split_1_5, split_2_5};
            String[] msgArguments2 = {SrvPaymentActivity.appContext.getResources().getString(R.string.act_rial), SrvPaymentActivity.appContext.getResources().getString(R.string.act_rial)};

            // The callback is registered before showBill, so the dialog's answer reaches this
            // listener's activity and smsText.
            BillDialog.setConfirmListener(new SrvPaymentActivity$PaymentResponseListener$ConfirmCallback(this));

            BillDialog.showBill(SrvPaymentActivity.appContext, msgArguments1, msgArguments2, SrvPaymentActivity.serviceTitle, SrvPaymentActivity.appContext.getResources().getString(R.string.act_continue), SrvPaymentActivity.appContext.getResources().getString(R.string.act_cancel));
        }
    }

    @Override
    public void onCancel2() {
    }
}
