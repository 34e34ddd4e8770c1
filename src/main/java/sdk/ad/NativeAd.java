/*
 * Serves native ads to Unity as JSON objects. loadMore fetches a batch from the SDK and appends
 * each entry, and Unity then reads them one at a time through getCurrentJSON. Click and impression
 * calls take a position into the same lists to fire analytics, open the ad's "url" or load its
 * "beacons" pixels. clean resets the lists, the read cursor and the load state.
 */
package sdk.ad;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.AnalyticsUtils;
import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.ad.AdSize;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.utils.PixelLoader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import nativeUtils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.UnityReflection;

public class NativeAd {

	private ArrayList<JSONObject> ads;

	/**
	 * Kept parallel to ads: the batch's Ad is added once per JSON entry, so index i in both lists
	 * describes the same ad.
	 */
	private ArrayList<Ad> adRegs;

	/**
	 * Index of the next entry getCurrentJSON returns, which also counts the entries already read.
	 */
	private int currentPosition;

	private LoadState state = LoadState.nonInit;
	private AdParameters adParameters;

	public NativeAd() {
		this.clean();
	}

	@UnityReflection
	public void clean() {
		ads = new ArrayList<>();
		adRegs = new ArrayList<>();
		currentPosition = 0;
		state = LoadState.nonInit;
	}

	@UnityReflection
	public void loadMore() {
		// Prevents a second request while one is still loading.
		if (state == LoadState.loading) {
			return;
		}

		state = LoadState.loading;

		// Built on the first load with the "nr_game" placement and kept for later loads and
		// analytics calls.
		if (adParameters == null) {
			adParameters = AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity, "nr_game").build();
		}

		SDKManager.loadNativeAds(UnityPlayer.currentActivity,
				new SDKManager.NativeListener() {
					@Override
					public void onCompleted(String text, Ad adReg) {
						Log.d("SdkNative", "onOptionLoaded");

						Log.d("SdkNative", text);
						JSONArray options = null;
						try {
							options = new JSONArray(text);
							// Entries are appended, never replaced, so positions from earlier
							// batches stay valid. If parsing fails midway, entries added before
							// the failure remain.
							for (int i = 0; i < options.length(); i++) {
								ads.add((JSONObject) options.get(i));
								adRegs.add(adReg);
							}
							state = LoadState.success;
						} catch (Throwable e) {
							Log.d("SdkNative", "error");
							e.printStackTrace();
							state = LoadState.fail;
						}

					}

					@Override
					public void onFailed(Throwable e) {
						Log.d("SdkNative", "onOptionLoadFailed");
						state = LoadState.fail;
					}
				}, AdSize.DEFAULT);
	}

	@UnityReflection
	public int getTotalCount() {
		return ads == null ? 0 : ads.size();
	}

	@UnityReflection
	public boolean isPackageExists(String packageName) {
		return Utils.IsPackageExists(packageName);
	}

	@UnityReflection
	public String getCurrentJSON() {
		if (ads != null && ads.size() > currentPosition) {
			// Post-increments the cursor; once all loaded entries are read, it returns an empty
			// string.
			return ads.get(currentPosition++).toString();
		}
		return "";
	}

	@UnityReflection
	public int getCurrentIndex() {
		return currentPosition;
	}

	@UnityReflection
	public void sendClick(int position) {
		Log.d("SdkNative", "Clicked " + position);
		try {
			// Separate try blocks mean a failure in the click analytics does not stop the browser
			// from opening.
			AnalyticsUtils.forceSendClick(adRegs.get(position), adParameters, UnityPlayer.currentActivity, "native");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ads.get(position).getString("url")));
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UnityPlayer.currentActivity.getApplicationContext().startActivity(browserIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@UnityReflection
	public void sendImpression(int position) {
		try {
			JSONArray beacons = ads.get(position).getJSONArray("beacons");
			List<String> result = new ArrayList<>();
			for (int i = 0; i < beacons.length(); i++) {
				result.add(beacons.getString(i));
			}
			PixelLoader.loadPixels(result, UnityPlayer.currentActivity);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Sits outside the try, so the position must index a loaded ad or this call throws to the
		// caller.
		AnalyticsUtils.forceSendImpression(adRegs.get(position), adParameters, UnityPlayer.currentActivity, "native");
	}

	private enum LoadState {
		nonInit,
		success,
		fail,
		loading
	}

}
