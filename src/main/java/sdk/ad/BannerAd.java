/*
 * Places one banner view for Unity inside a transparent full-screen FrameLayout, at the top, the
 * bottom, or rotated along the left or right edge. Every public call runs on the UI thread. show
 * reuses the banner when the position is unchanged and otherwise rebuilds it through create, which
 * destroys the old banner first. The banner height in dp comes from the screen's smaller side.
 */
package sdk.ad;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.views.BannerView;
import com.unity3d.player.UnityPlayer;

import sdk.UnityReflection;

public class BannerAd {

	private BannerView banner;
	private FrameLayout layout;
	/**
	 * Position index of the current banner; show compares against it to decide between reusing and
	 * rebuilding.
	 */
	private int prevBannerPosition;

	@UnityReflection
	public void show(final int bannerPosition, final int step) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same position: only visibility and the step parameter are refreshed, and no new
				// load starts.
				if(banner!=null && prevBannerPosition == bannerPosition ){
					banner.setVisibility(View.VISIBLE);

					AdParameters adParameters = AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity)
							.setStep(step)
							.build();
					banner.setParams(adParameters);
				} else{
					create(bannerPosition,step);
				}
			}
		});
	}

	@UnityReflection
	public void hide() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(banner!=null) {
					// INVISIBLE hides the banner but keeps its place in the layout.
					banner.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@UnityReflection
	public void destroy() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(banner!=null)
					banner.destroy();

				// The container stays attached to the activity and is reused by the next create;
				// only its children are removed.
				if (layout != null) {
					layout.removeAllViews();
				}
				banner = null;
			}
		});

	}

	private void create(final int bannerPosition, final int step) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Activity.runOnUiThread runs inline when already on the UI thread, so this
				// teardown completes before the new banner is built.
				destroy();

				if (layout == null) {
					layout = new FrameLayout(UnityPlayer.currentActivity);
					layout.setBackgroundColor(Color.TRANSPARENT);
					final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					UnityPlayer.currentActivity.addContentView(layout, lp);
				}

				// One extra pixel added to the vertical margins below.
				int editHeightPx = 1;

				int deviceWidthPixel = UnityPlayer.currentActivity.getResources().getDisplayMetrics().widthPixels;
				banner = new BannerView(UnityPlayer.currentActivity);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(deviceWidthPixel, ViewGroup.LayoutParams.WRAP_CONTENT);

				prevBannerPosition = bannerPosition;
				// The index follows the enum declaration order, 0 to 3; any other value throws
				// ArrayIndexOutOfBoundsException.
				switch (BannerPosition.values()[bannerPosition]) {
					case HorizontalTopCenter:
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
						break;
					case HorizontalBottomCenter:
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						break;
					case VerticalLeftCenter:
						params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
						banner.setRotation(90f);

						// The view is screen-wide and rotates about its centre, so this margin
						// uses getBannerHeightPX as its height. Example: width 1080 and height 150
						// give -(930)/2 + 1 = -464 px.
						params.leftMargin = -(deviceWidthPixel - getBannerHeightPX()) / 2 + editHeightPx;

						break;
					case VerticalRightCenter:
						params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						banner.setRotation(-90f);

						params.rightMargin = -(deviceWidthPixel - getBannerHeightPX()) / 2 + editHeightPx;
						break;
				}

				final AdParameters adParameters = AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity)
						.setStep(step)
						.build();
				banner.loadAd(adParameters);

				banner.setLayoutParams(params);


				// Added after its layout params are set, and then made visible.
				layout.addView(banner);
				banner.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Pixels divided by density give dp. For example, 1080x1920 at density 3 is 360 by
	 * 640 dp; the smaller side is below 728, so the width is 320.
	 */
	private int getBannerWidthDP() {
		DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
		float heightDp = metrics.heightPixels / metrics.density;
		float widthDp = metrics.widthPixels / metrics.density;
		double smallestWidthDp = Math.min(widthDp, heightDp);
		return (smallestWidthDp >= 728) ? 728 : 320;
	}

	private int getBannerHeightDP() {
		// The 728 dp width pairs with a 90 dp height; any other width gets 50 dp.
		return getBannerWidthDP() == 728 ? 90 : 50;
	}

	@UnityReflection
	public int getBannerHeightPX() {
		try {
			// The dp height times the activity's density, truncated: 50 dp at density 2.75 gives
			// 137 px.
			return (int) (getBannerHeightDP() * UnityPlayer.currentActivity.getResources().getDisplayMetrics().density);
		} catch (Throwable t) {
			// Used when reading the activity's resources throws, falling back to the system
			// display density.
			return (int) (getBannerHeightDP() * Resources.getSystem().getDisplayMetrics().density);
		}
	}

	private enum BannerPosition {
		HorizontalTopCenter,
		HorizontalBottomCenter,
		VerticalLeftCenter,
		VerticalRightCenter
	}

}
