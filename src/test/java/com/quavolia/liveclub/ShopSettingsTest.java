package com.quavolia.liveclub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.fragment.ShopFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21-28: shop, cash-out, settings, SMS invite, drawer, push messages, install referrer, web pages. */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsTest extends Hosted {

    /** What the backend holds, asked as another client would: "id/password/func/params". */
    private static JSONObject server(String p_payload) throws Exception {
        return new JSONObject(fetch(ApplicationSetting.URL + "/index.php/newapi/decodeSite/"
                + URLEncoder.encode(Base64.getEncoder().encodeToString(p_payload.getBytes(StandardCharsets.UTF_8)), "utf-8")));
    }

    private static String fetch(String p_url) throws Exception {
        try (InputStream w_in = new URL(p_url).openStream()) {
            return new String(w_in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int hearts(String p_member) throws Exception {
        return server(p_member.replaceFirst("^(\\d+)/(.*)$", "$1/$2/getUserItem/$1")).getInt("heartpoint");
    }

    private static void waitForToast(String p_text) {
        waitUntil(() -> p_text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses a button of the main screen and returns the screen it shows. */
    private static <T extends Fragment> T open(MainActivity p_main, int p_button, Class<T> p_class) {
        click(p_main, p_button);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(p_main, p_class);
    }

    /** Runs the store's purchase screen that the shop opened and hands its answer back to the main screen. */
    private static Intent store(MainActivity p_main) {
        ShadowActivity w_store = shadowOf(next(PurchaseActivity.class));
        shadowOf(p_main).callOnActivityResult(shadowOf(p_main).getLastIntentSenderRequest().requestCode, w_store.getResultCode(), w_store.getResultIntent());
        return w_store.getResultIntent();
    }

    @Test
    public void theShopShowsBalancesSellsHeartsOnlyWhenPaidAndTurnsCoinsIntoHearts() throws Exception {
        MainActivity w_main = loginToMain("emma", "emma1234");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingService"), new PlayBillingService(app()));
        ShopFragment w_shop = open(w_main, R.id.main_btn_btm_shop, ShopFragment.class);
        int w_hearts = hearts("1005/emma1234");
        TextView w_shown = (TextView) view(w_shop, R.id.shop_txt_heart);
        waitUntil(() -> String.format("%,d", w_hearts).equals(w_shown.getText().toString()));
        assertEquals(View.GONE, view(w_shop, R.id.shop_ll_free_self).getVisibility());

        click(w_shop, R.id.shop_ll_51);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(next(PurchaseActivity.class)).getResultCode());
        PlayBillingService.setPaid(true);
        try {
            click(w_shop, R.id.shop_ll_51);
            Intent w_paid = store(w_main);
            waitForToast(app().getString(R.string.shop_ok_heart, 51));
            assertEquals(w_hearts + 51, hearts("1005/emma1234"));
            shadowOf(w_main).callOnActivityResult(ShopFragment.INAPP_PROCESS, Activity.RESULT_OK, w_paid);
            waitForToast(R.string.shop_err_restart);
            assertEquals(w_hearts + 51, hearts("1005/emma1234"));
            // A purchase whose answer never reached the app is credited when the shop opens again.
            click(w_shop, R.id.shop_ll_104);
            next(PurchaseActivity.class);
            w_shop = open(w_main, R.id.main_btn_btm_shop, ShopFragment.class);
            waitUntil(() -> app().getMe().Heart == w_hearts + 51 + 104);
        } finally {
            PlayBillingService.setPaid(false);
        }

        int w_coins = app().getMe().Coin;
        click(w_shop, R.id.shop_ll_coin100);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitForToast(R.string.shop_ok_coin);
        assertEquals(w_coins - 100, server("1005/emma1234/getUserItem/1005").getInt("coin"));
        click(w_shop, R.id.shop_ll_coin10000);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitForToast(R.string.server_error_10026);
    }
}
