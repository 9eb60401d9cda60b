/*
 * Connects the game's in-app purchase interface to Google Play billing through an IabHelper.
 * setActivity must run first: it creates the helper, starts setup and, on success, queries the
 * owned inventory. buy starts a purchase flow, onActivityResult passes the flow's result back to
 * the helper, and consumed purchases are reported to Plugin as a "buy" message carrying the SKU.
 */
package utility.payments.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.biling.util.IabHelper;
import com.google.biling.util.IabResult;
import com.google.biling.util.Purchase;
import com.ragame.IIAPHelper;
import com.ragame.Plugin;

import org.json.JSONObject;

public class GoogleIapWrapper extends IIAPHelper {

	public static final String TAG = "GoogleIapWrapper";
	private Activity _activity;

	// request code for the purchase flow
	public static final int REQUEST_CODE = 1011;
	public IabHelper mHelper;
	/**
	 * Shared by purchase and inventory handling; any failure while building or sending the message
	 * is printed and ignored.
	 */
	IabHelper.OnConsumeFinishedListener _consumer = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			try {
				JSONObject prms = new JSONObject();
				prms.put("sku", purchase.getSku());
				Plugin.send("buy", prms);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Stays null until setActivity builds it around the new helper.
	 */
	IabHelper.OnIabPurchaseFinishedListener _finisher = null;

	@Override
	public void buy(String sku) {
		// Uses REQUEST_CODE so onActivityResult can match the returning result.
		mHelper.launchPurchaseFlow(_activity, sku, REQUEST_CODE, _finisher, "");
	}

	@Override
	public void onStart() {
	}

	@Override
	public void setActivity(Activity activity) {
		_activity = activity;
		mHelper = new IabHelper(_activity, null);
		mHelper.enableDebugLogging(true);
		_finisher = new IabPurchaseFinishedImpl(mHelper, _consumer);
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d(TAG, "iab setup fail as:" + result.getMessage());
					} else {
						// Hooray, IAB is fully set up. Now, let's get an
						// inventory of stuff we own.
						if (mHelper == null) {
							Log.d(TAG, "iab set fail as mHelper == null");
						} else {
							Log.d(TAG, "iab setup successful.");
							mHelper.queryInventoryAsync(new QueryInventoryFinishedImpl(mHelper,
									_consumer));
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
		// Set to null so the setup callback's null check applies after disposal.
		mHelper = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
