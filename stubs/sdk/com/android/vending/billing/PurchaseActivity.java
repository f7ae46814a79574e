/*
 * Stand-in for Google Play's purchase screen, which the BUY_INTENT of LocalBillingService opens.
 * No payment can be made here, so it returns "user cancelled" (RESPONSE_CODE 1) unless the flow
 * carries a purchase (LocalBillingService.setPaidForTest), which it then returns as paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String purchaseData = getIntent().getStringExtra("INAPP_PURCHASE_DATA");
    Intent result = new Intent();
    if (purchaseData == null) {
      result.putExtra("RESPONSE_CODE", 1);
      setResult(RESULT_CANCELED, result);
    } else {
      result.putExtra("RESPONSE_CODE", 0);
      // Unlike Google Play, no INAPP_DATA_SIGNATURE is returned.
      result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
      setResult(RESULT_OK, result);
    }
    finish();
  }
}
