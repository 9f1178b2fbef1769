/*
 * A shop screen that shows the signed-in user's heart and coin balances, sells hearts through
 * Google Play in-app billing, converts coins to hearts through the app's server, and opens web and
 * reward-ad pages. onCreateView binds the billing service and starts IabHelper setup, whose
 * callback runs consumeAll to report any still-owned purchases to the server and then consume
 * them. A heart button calls buyPoint, which launches the Play purchase flow; onActivityResult
 * sends the returned purchase to the server and consumes it once the server accepts it. Coin
 * buttons open a yes/no dialog whose onDialogYes calls coinToHeart. All paths write the balances
 * into m_app.getMe() and redraw the two counters, and onResume refreshes them from the server.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.linkprice.lpmobilead.LPSession;
import com.linkprice.lpmobilead.util.LPServiceCallback;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.ChargeDirectActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.WebViewActivity;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the yes/no dialog's answers, which carry the coin amount that was offered.
 */
public class ShopFragment extends Fragment implements YorNDialogFragment.OnDialogYorNInputListener {
	String TAG = "ShopFragment";

	/**
	 * Used only to run the IabHelper setup; its completion callback is what triggers consumeAll.
	 */
	IabHelper mHelper;
	/**
	 * Play billing binder, set when the service connects and reset to null on disconnect;
	 * buyPoint, consumeAll and every consumePurchase call go through it.
	 */
	IInAppBillingService mService;
	/**
	 * Request code for the purchase flow; onActivityResult handles only results that carry this
	 * code.
	 */
	public static final int INAPP_PROCESS = 1001;

	// Variable
	private MainActivity m_mainActivity     = null;
	/**
	 * The application object, which holds the current user (Heart, Coin, UserId), the web client
	 * and the server base URL.
	 */
	private ApplicationSetting m_app        = null;
	private TextView m_txtHeart             = null;
	private TextView m_txtCoin              = null;
	private LinearLayout m_btn_Mobile       = null;
	private LinearLayout m_btn_DirectCharge = null;
	private LinearLayout m_btn_Free_Self    = null;
	private LinearLayout m_btn_Free_LinkPrice = null;
	/**
	 * Created once in init and reused by all three coin buttons, each passing its own amount.
	 */
	private YorNDialogFragment m_YorNDialogFragment;


	/**
	 * Binding is asynchronous, so mService stays null until onServiceConnected runs.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};


	private static final String IAB_PURCHASE_PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAymEC+KwPQHevRBniJDQv" +
					"HltbR3wKJzxANudqFb4gF/dPVJRpUGo5xA1czALOck/G" +
					"lAEo6aSC4OVYG9Gz9NPo30o8xRfB9fZoGJUdlTAA+VP6ucp8Bvq6X3T83rMb9jyE" +
					"VR22EGCJMF/R3pn7u93pUe3CHfdmB0umkwTw1DskyrZC2STrxL6idXTYe5fyuVtK" +
					"PSsRpgKbu8PX8cAYmlqPGIwbX5xhlLCCVzRimt/fjenLWPoubA8pTM0Vx28c0KlJ" +
					"3oOo4KzTHvQM8HFMaU361DVinU7gfv8Zf1VQOLVqW49tGF5J67fZRAYYgHaMM1Ts" +
					"U3ajFmYzI6yn7jjn546SCQIDAQAB";

	public static ShopFragment newInstance(){
		ShopFragment fragment =new ShopFragment();
		return fragment;
	}
	/**
	 * The application is fetched here because init later reads the current user from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (ApplicationSetting) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Billing setup runs before init so the consumeAll pass starts as early as possible; init
		// then binds the views and listeners.
		View w_view = inflater.inflate(R.layout.fragment_shop, container, false);

		this.initInapp();
		this.init(w_view);
		return w_view;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Pulls fresh balances from the server each time the screen comes back, e.g. after a web
		// payment page closes.
		this.refreshItem();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LPSession.onDestroy();
		// A non-null mService means the connection came up, and only then is the service unbound.
		if (mService != null) {
			getActivity().unbindService(mServiceConn);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires this fragment to be hosted by MainActivity; the error-message lookups
		// use it for the package name.
		m_mainActivity = (MainActivity)activity;

	}
	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void initInapp() {
		// In app
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes the bind reach only that app's
		// billing service.
		serviceIntent.setPackage("com.android.vending");
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		String base64EncodedPublicKey = IAB_PURCHASE_PUBLIC_KEY;
		this.mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
		this.mHelper.enableDebugLogging(false);
		// Setup finishes asynchronously; the listener runs consumeAll whatever the result, after
		// showing a toast on failure.
		this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(getActivity(), getString(R.string.shop_err_process) , Toast.LENGTH_LONG).show();
				}

				// Consume any purchases still owned, whether or not setup succeeded
				consumeAll();
			}
		});
	}

	/**
	 * Binds the views, configures the reward-ad session, decides which payment buttons are shown
	 * and attaches every click handler.
	 */
	private void init(View p_view) {
		this.m_txtHeart            = (TextView)p_view.findViewById(R.id.shop_txt_heart);
		this.m_txtCoin             = (TextView)p_view.findViewById(R.id.shop_txt_coin);

		this.m_btn_Mobile          = (LinearLayout)p_view.findViewById(R.id.shop_ll_mobile);
		this.m_btn_DirectCharge    = (LinearLayout)p_view.findViewById(R.id.shop_ll_directcharge);
		this.m_btn_Free_Self       = (LinearLayout)p_view.findViewById(R.id.shop_ll_free_self);
		this.m_btn_Free_LinkPrice  = (LinearLayout)p_view.findViewById(R.id.shop_ll_free_linkprice);

		LinearLayout w_btn_Heart_51          = (LinearLayout)p_view.findViewById(R.id.shop_ll_51);
		LinearLayout w_btn_Heart_104         = (LinearLayout)p_view.findViewById(R.id.shop_ll_104);
		LinearLayout w_btn_Heart_540         = (LinearLayout)p_view.findViewById(R.id.shop_ll_540);
		LinearLayout w_btn_Heart_1100        = (LinearLayout)p_view.findViewById(R.id.shop_ll_1100);

		LinearLayout w_btn_Coin_100      = (LinearLayout)p_view.findViewById(R.id.shop_ll_coin100);
		LinearLayout w_btn_Coin_1000     = (LinearLayout)p_view.findViewById(R.id.shop_ll_coin1000);
		LinearLayout w_btn_Coin_10000    = (LinearLayout)p_view.findViewById(R.id.shop_ll_coin10000);

		// The ad session needs the current user's id before queryPublishState or showAdList run.
		LPSession.setDebugMode(false);
		LPSession.setMediaId("YOUR_MEDIA_ID");
		LPSession.setSessionKey("YOUR_SESSION_KEY");
		LPSession.setUserId(String.valueOf(this.m_app.getMe().UserId));

		LPSession.setMediaData("");

		// 무료 포인트 버튼 표시 여부 체크
		LPSession.queryPublishState(getActivity(), new LPServiceCallback() {
			@Override
			public void onReturn(Context w_context, Map<String, String> w_result) {
				// The button is only enabled when the returned state is not "H" and total_count is
				// above zero; its visibility is decided separately by the country check below.
				if (!w_result.get("state").equals("H")) {
					// 노출하려는 리워드가 있는지에 대한 여부 확인
					if (Integer.parseInt(w_result.get("total_count")) > 0) {
						m_btn_Free_LinkPrice.setEnabled(true);
					}
				}
			}
		});

		// Init
		this.m_txtHeart.setText(String.format("%,d", this.m_app.getMe().Heart) );
		// "%,d" groups digits, so a balance of 12345 is shown as "12,345" in a comma-grouping
		// locale.
		this.m_txtCoin.setText(String.format("%,d", this.m_app.getMe().Coin) );

		// All four optional buttons start hidden; only the "kr" country code reveals the free
		// ones, and checkMobile may then reveal the paid ones.
		this.m_btn_Mobile.setVisibility(View.GONE);
		this.m_btn_DirectCharge.setVisibility(View.GONE);
		this.m_btn_Free_Self.setVisibility(View.GONE);
		this.m_btn_Free_LinkPrice.setVisibility(View.GONE);

		if ("kr".equals(Util.getFlagCode(getActivity()))) {
			this.m_btn_Free_Self.setVisibility(View.VISIBLE);
			this.m_btn_Free_LinkPrice.setVisibility(View.VISIBLE);
			this.checkMobile();
		}

		// The dialog calls back into this fragment through the listener interface.
		this.m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		this.m_YorNDialogFragment.setCancelable(false);

		// Set event listener...........
		this.m_btn_Mobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web payment page URL ends with the user id and "/1", e.g. URL +
				// "/index.php/web/pay/42/1" for user 42.
				ShopFragment.this.webViewGo(
						ShopFragment.this.m_app.URL + "/index.php/web/pay/" + ShopFragment.this.m_app.getMe().UserId + "/1");
			}
		});

        this.m_btn_DirectCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChargeDirectActivity.class);
                startActivity(intent);
            }
        });

		this.m_btn_Free_Self.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				// Opens the server's reward page for this user in the in-app web view.
				intent.putExtra("URL", ShopFragment.this.m_app.URL + "/index.php/web/reward/" + ShopFragment.this.m_app.getMe().UserId);
				startActivity(intent);
			}
		});

		this.m_btn_Free_LinkPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LPSession.showAdList(getActivity(), getString(R.string.shop_btn_freeheart2));
			}
		});

		w_btn_Heart_51.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each heart button passes a number that becomes both the product id suffix and
				// the payload, e.g. 5 gives product "heart_5".
				ShopFragment.this.buyPoint(5);
			}
		});

		w_btn_Heart_104.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopFragment.this.buyPoint(10);
			}
		});

		w_btn_Heart_540.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopFragment.this.buyPoint(50);
			}
		});
		w_btn_Heart_1100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopFragment.this.buyPoint(100);
			}
		});

		// Coin conversion asks for confirmation first; nothing is sent until onDialogYes.
		w_btn_Coin_100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The amount passed to the dialog comes back in onDialogYes and is the number of
				// coins to convert.
				ShopFragment.this.m_YorNDialogFragment.show(ShopFragment.this.getFragmentManager(),
				 		ShopFragment.this.getString(R.string.shop_ctoh_title),
						ShopFragment.this.getString(R.string.shop_ctoh_text),100 );
			}
		});
		w_btn_Coin_1000.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopFragment.this.m_YorNDialogFragment.show(ShopFragment.this.getFragmentManager(),
						ShopFragment.this.getString(R.string.shop_ctoh_title),
						ShopFragment.this.getString(R.string.shop_ctoh_text),1000 );
			}
		});
		w_btn_Coin_10000.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopFragment.this.m_YorNDialogFragment.show(ShopFragment.this.getFragmentManager(),
						ShopFragment.this.getString(R.string.shop_ctoh_title),
						ShopFragment.this.getString(R.string.shop_ctoh_text),10000 );
			}
		});
	}

	/**
	 * Asks the server whether to offer mobile and direct payment for this user, and shows or hides
	 * both buttons together.
	 */
	public void checkMobile(){
		this.m_app.getWeb().getCheckMobile(getActivity(), this.m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
				// Only a videoIndex of exactly 1 shows the two buttons; any other value, or a
				// failed request, hides them.
				if(w_result.videoIndex == 1) {
					ShopFragment.this.m_btn_Mobile.setVisibility(View.VISIBLE);
					ShopFragment.this.m_btn_DirectCharge.setVisibility(View.VISIBLE);
				}
				else{
					ShopFragment.this.m_btn_Mobile.setVisibility(View.GONE);
					ShopFragment.this.m_btn_DirectCharge.setVisibility(View.GONE);
				}

			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The server error text is tried as a string resource name; a resId of 0 means no
				// such resource, so the raw text is shown.
				int resId = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(),resId == 0 ? p_strErrorMsg : getString(resId), Toast.LENGTH_LONG).show();
				ShopFragment.this.m_btn_Mobile.setVisibility(View.GONE);
				ShopFragment.this.m_btn_DirectCharge.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Opens the given URL in WebViewActivity, which reads it from the "URL" extra.
	 */
	public void webViewGo(String url){
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("URL", url);
		startActivity(intent);
	}
//==========================================================
	// IntApp
//----------------------------------------------------------


	private void buyPoint(final int p_nIndex){
		// The buy intent is requested off the main thread; the Play purchase screen is then
		// started from that thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String w_strItemId  = "heart_" + p_nIndex;
				try {
					// API version 3, product type "inapp", and the index as developer payload;
					// e.g. index 10 requests "heart_10" with payload "10".
					Bundle buyIntentBundle = mService.getBuyIntent(3, ShopFragment.this.m_app.getPackageName(), w_strItemId, "inapp", String.valueOf(p_nIndex));
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The activity receives the result under INAPP_PROCESS, which onActivityResult
					// here handles.
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), ShopFragment.INAPP_PROCESS, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.shop_err_fail) , Toast.LENGTH_LONG).show();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.shop_err_fail) , Toast.LENGTH_LONG).show();
				}
			}
		});
		thread.start();
	}

	private void coinToHeart(final int p_coin){
		// Checked locally first: with Coin 500 and p_coin 1000 only the error toast appears and no
		// request is made.
		if(ShopFragment.this.m_app.getMe().Coin < p_coin ){
			Toast.makeText(getActivity(), getString(R.string.server_error_10026) , Toast.LENGTH_LONG).show();
		}
		else {
			// The server performs the conversion and returns both new balances, which replace the
			// local ones.
			this.m_app.getWeb().changeCoin(getActivity(), ShopFragment.this.m_app.getMe().UserId, p_coin,  new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
					Net.HeartCoinResult w_result = (Net.HeartCoinResult)p_result;
					ShopFragment.this.m_app.getMe().Heart = w_result.Heart;
					ShopFragment.this.m_app.getMe().Coin = w_result.Coin;
					ShopFragment.this.m_txtHeart.setText(String.format("%,d", ShopFragment.this.m_app.getMe().Heart) );
					ShopFragment.this.m_txtCoin.setText(String.format("%,d", ShopFragment.this.m_app.getMe().Coin) );
					Toast.makeText(getActivity(), getString(R.string.shop_ok_coin) , Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int resId = getResources().getIdentifier(p_strErrorMsg, "string", ShopFragment.this.m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), resId == 0 ? p_strErrorMsg : getString(resId) , Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Reports every purchase Play still lists as owned to the server and consumes each one the
	 * server accepts, so a purchase that was paid but never credited is retried on the next setup.
	 */
	private void consumeAll(){
		Bundle ownedItems = null;
		try {
			// If mService is still null here, the exception is caught and the method returns
			// without processing anything.
			ownedItems = mService.getPurchases(3, this.m_app.getPackageName(), "inapp", null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Only a response code of 0 is processed; any other code leaves purchases owned for the
		// next pass.
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response == 0) {
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");

			// The three lists are read by the same index i, each entry describing one purchase.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				// If the signature list is missing or shorter than the data list, the fixed string
				// "DataSignature" is sent for that purchase.
				String signature = ((signatureList != null) && (i < signatureList.size())) ? signatureList.get(i) : "DataSignature";
				try {
					JSONObject jo = new JSONObject(purchaseData);
					final String w_strPurchaseToken = jo.getString("purchaseToken");
					// Each purchase is sent to the server with its raw JSON and signature;
					// consuming waits until the server has replied.
					this.m_app.getWeb().boughtHeartPoint(getActivity(), this.m_app.getMe().UserId, purchaseData, signature, new Net.OnResponseListener() {
						@Override
						public void onSuccess(Net.ResponseResult p_result) {
							Net.BoughtHeartResult w_result = (Net.BoughtHeartResult)p_result;
							// Only the local heart value is updated here; the counters are redrawn
							// by the next refreshItem.
							ShopFragment.this.m_app.getMe().Heart = w_result.Heart;
							// Payment
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										mService.consumePurchase(3, ShopFragment.this.m_app.getPackageName(), w_strPurchaseToken);
									} catch (RemoteException e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
									}
								}
							});
							thread.start();
						}

						@Override
						public void onFailure(int p_ErrCode, String p_strErrorMsg) {
							// Only an error code of 999 still consumes the purchase; any other
							// failure leaves it owned, so the next consumeAll sends it again.
							if (p_ErrCode == 999) {
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											mService.consumePurchase(3, ShopFragment.this.m_app.getPackageName(), w_strPurchaseToken);
										} catch (RemoteException e) {
											e.printStackTrace();
											Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
										}
									}
								});
								thread.start();
							}
						}
					});

				} catch (JSONException e) {
					// A purchase whose JSON has no token is skipped and the loop goes on with the
					// next one.
					Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}


	// 스토어 리셋
	private void refreshItem(){
		// Replaces both local balances with the server's values and redraws the counters.
		this.m_app.getWeb().getUserItem(getActivity(), this.m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result = (Net.HeartCoinResult)p_result;
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin = w_result.Coin;
				m_txtHeart.setText(String.format("%,d", m_app.getMe().Heart) );
				m_txtCoin.setText(String.format("%,d", m_app.getMe().Coin) );
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// Same lookup as elsewhere: the error text is used as a resource name, with the
				// raw text as the fallback.
				int resId = getResources().getIdentifier(p_strErrorMsg, "string", getActivity().getPackageName());
				Toast.makeText(getActivity(),resId == 0 ? p_strErrorMsg : getString(resId), Toast.LENGTH_LONG).show();
			}
		});
	}



	// In App Billing result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes are ignored here.
		if (requestCode == ShopFragment.INAPP_PROCESS) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Only RESULT_OK is processed; a cancelled or failed purchase shows nothing.
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					final String w_strPurchaseToken = jo.getString("purchaseToken");

					// The server must credit the hearts before the purchase is consumed, so a
					// failed report leaves it owned for consumeAll to retry.
					this.m_app.getWeb().boughtHeartPoint(getActivity(), this.m_app.getMe().UserId, purchaseData, dataSignature, new Net.OnResponseListener() {
						@Override
						public void onSuccess(Net.ResponseResult p_result) {
							Net.BoughtHeartResult w_result = (Net.BoughtHeartResult)p_result;
							ShopFragment.this.m_app.getMe().Heart = w_result.Heart;
							// shop_ok_heart is a format string that takes the purchased heart
							// count from the server.
							ShopFragment.this.m_txtHeart.setText(String.format("%,d", ShopFragment.this.m_app.getMe().Heart) );
							Toast.makeText(getActivity(),String.format(ShopFragment.this.getString(R.string.shop_ok_heart),w_result.PurchasedHeart), Toast.LENGTH_LONG).show();
							// Payment
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Consuming lets the same product be bought again; if it
										// fails, the purchase remains owned and is picked up by
										// consumeAll.
										mService.consumePurchase(3, m_app.getPackageName(), w_strPurchaseToken);
									} catch (RemoteException e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
									}
								}
							});
							thread.start();
						}
						@Override
						public void onFailure(int p_ErrCode, String p_strErrorMsg) {
							// Whatever the error, the user sees the same restart message.
							int resId = getResources().getIdentifier(p_strErrorMsg, "string", ShopFragment.this.m_mainActivity.getPackageName());
							Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
						}
					});
				} catch (JSONException e) {
					// Purchase data that cannot be parsed is neither reported nor consumed.
					Toast.makeText(getActivity(), getString(R.string.shop_err_restart), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

//==========================================================
	// coin
//----------------------------------------------------------
	@Override
	public void onDialogYes(int p_data) {
		// p_data is the coin amount given to the dialog by the button, e.g. 1000.
		ShopFragment.this.coinToHeart(p_data);
	}
	/**
	 * Declining does nothing, and no request is sent.
	 */
	@Override
	public void onDialogNo(int p_data) {
	}
}
