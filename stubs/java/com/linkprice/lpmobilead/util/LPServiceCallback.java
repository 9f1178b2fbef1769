// Stands in for the LinkPrice mobile-ad SDK's LPServiceCallback: the answer to an offerwall query.
package com.linkprice.lpmobilead.util;

import android.content.Context;

import java.util.Map;

public interface LPServiceCallback {
    void onReturn(Context context, Map<String, String> result);
}
