/*
 * Stand-in for Google Play's in-app billing service (v3), for the host to bind in-process. Nothing
 * can be paid here: the purchase flow it hands out (PurchaseActivity) comes back cancelled. Only a
 * test's own call to setPaidForTest makes the flow complete with a purchase; no app or start code
 * calls it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBillingService extends IInAppBillingService.Stub {
  private final Context context;
  private String paidOrderId;
  private String paidPurchaseToken;

  public LocalBillingService(Context context) {
    this.context = context;
  }

  // For tests only: from now on the purchase flow completes paid, with this order.
  public void setPaidForTest(String orderId, String purchaseToken) {
    paidOrderId = orderId;
    paidPurchaseToken = purchaseToken;
  }

  // 0 = BILLING_RESPONSE_RESULT_OK, 3 = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle result = new Bundle();
    int responseCode = isBillingSupported(apiVersion, packageName, type);
    result.putInt("RESPONSE_CODE", responseCode);
    // Any sku is sold and never answered as already owned (7), as Google Play would.
    if (responseCode == 0) {
      Intent flow = new Intent(context, PurchaseActivity.class);
      if (paidOrderId != null) {
        try {
          JSONObject purchase = new JSONObject();
          purchase.put("orderId", paidOrderId);
          purchase.put("packageName", packageName);
          purchase.put("productId", sku);
          purchase.put("purchaseTime", System.currentTimeMillis());
          purchase.put("purchaseState", 0);
          purchase.put("developerPayload", developerPayload);
          purchase.put("purchaseToken", paidPurchaseToken);
          flow.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
      }
      result.putParcelable("BUY_INTENT",
          PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return result;
  }
}
