/*
 * Background task that asks the container's billing service for a buy intent for the
 * "subsc_monthly_v2" subscription. When the response code is 0, it launches the returned purchase
 * screen through the container with request code 1002. Any other code does nothing, and any
 * exception is rethrown unchecked.
 */
package com.torledex.shuv;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

class PurchaseSubscriptionTask extends AsyncTask<Void, Void, Void> {
    final Container container;

    PurchaseSubscriptionTask(Container container) {
        super();
        this.container = container;
    }

    @Override
    protected Void doInBackground(Void... urls) {
        try {
            Bundle buyIntentBundle = container.billingService.getBuyIntent(3, container.getPackageName(),
                    "subsc_monthly_v2", "subs", null);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                container.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), 0, 0, 0);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;
    }
}
