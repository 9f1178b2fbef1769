// Stands in for the Play Store's purchase screen that a BUY_INTENT opens: it buys the item if
// PlayBillingService.setPaid(true) was called, and otherwise cancels as a user would; then it returns
// Play's result (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) to the caller.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent w_request = getIntent();
        Intent w_result = PlayBillingService.purchase(w_request.getStringExtra("packageName"),
                w_request.getStringExtra("sku"), w_request.getStringExtra("developerPayload"));
        setResult(w_result.hasExtra("INAPP_PURCHASE_DATA") ? RESULT_OK : RESULT_CANCELED, w_result);
        finish();
    }
}
