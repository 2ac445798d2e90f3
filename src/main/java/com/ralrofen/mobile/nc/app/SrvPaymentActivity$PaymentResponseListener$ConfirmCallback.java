/*
 * Handles the user's answer to the bill dialog raised by the payment response listener. On
 * confirmation it locks every input, shows progress and sends the payment request with the message
 * text the listener keeps. On refusal it locks the service number and query button but leaves the
 * amount and pay button usable.
 */
package com.ralrofen.mobile.nc.app;

import app.util2.ConfirmListener;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

import app.util.WebServiceClient;

class SrvPaymentActivity$PaymentResponseListener$ConfirmCallback
        implements ConfirmListener
{
    final SrvPaymentActivity$PaymentResponseListener listener;

    SrvPaymentActivity$PaymentResponseListener$ConfirmCallback(
            SrvPaymentActivity$PaymentResponseListener paymentResponseListener) {
        this.listener = paymentResponseListener;
    }

    @Override
    public void onConfirm(boolean c)
    {
        if (c)
        {
            WebAPIAsync.appContext = this.listener.activity.appContext;
            this.listener.activity.setInputsEnabled(false, false);
            WebServiceClient.showProgress(this.listener.activity.appContext);
            this.listener.activity.sendPaymentRequest(WebAPIAsync.deviceId, this.listener.smsText);
        }
        else
        {
            this.listener.activity.setInputsEnabled(false, true);
        }
    }

}
