/*
 * Manages banner and interstitial ads through the Google Mobile Ads SDK. Two gates control the
 * ads: Main's ads setting and a cookies-consent flag read from ApplicationPreferences.
 * setAdsVisibility shows or hides the banner with id ads and attaches the load listener. It sends
 * a request only when both gates pass, and the listener's callback then reaches onAdLoaded, which
 * records the show time. Interstitials go through loadInterstitialAd, then showInterstitialAd,
 * then refreshInterstitialAd, with show attempts counted in preferences. Banner setup, pause,
 * resume and destroy all run under the same class lock.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class AdsUtilities {
    private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
    private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
    private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
    private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
    private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";

    public static final String GOOGLE_DATA_POLICY_LOCATION = "http://www.google.com/policies/privacy/partners/";

    /**
     * Set after the first MobileAds.initialize call, so later initialize calls skip the SDK setup.
     */
    private static boolean iInitialized = false;
    /**
     * Banner last configured by setAdsVisibility; destroyAds clears it only when it destroys that
     * same view.
     */
    private static AdView iCurrentAdView = null;

    /**
     * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds off the UI thread, then calls show in
     * onPostExecute, which AsyncTask runs on the UI thread.
     */
    private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
        private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

        private final InterstitialAd iInterstitialAd;

        ShowInterstitialTask(InterstitialAd interstitialAd, AdListener adListener) {
            iInterstitialAd = interstitialAd;
            // The caller's listener is attached here so that it receives the interstitial's close
            // callback after the ad is shown.
            iInterstitialAd.setAdListener(adListener);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            iInterstitialAd.show();
        }
    }

    private static void initialize(Context context) {
        if (!iInitialized) {
            MobileAds.initialize(context, context.getString(R.string.ad_unit_id));
            iInitialized = true;
        }
    }

    public static void onAdLoaded(Activity activity) {
        // Only Main's setting decides visibility here: on true the load time is stored and the
        // banner shown, on false the loaded banner is hidden.
        boolean visible = Main.getInstance().isShowingAds();
        AdView adView = (AdView) activity.findViewById(R.id.ads);
        if (visible) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
        
    }
    
    public static void setAdsVisibility(Activity activity, AdLoadedListener adLoadedListener) {
        synchronized (AdsUtilities.class) {
            AdView adView = (AdView) activity.findViewById(R.id.ads);
            AdsUtilities.iCurrentAdView = adView;
			// Both gates must be true; for example, ads on but no stored consent hides the banner
			// and sends no request.
			boolean visible = Main.getInstance().isShowingAds() && AdsUtilities.isCookiesConsentObtained();
           
	        initialize(activity);
	        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
	        // The listener is attached before loadAd, so the loaded callback for this request
	        // reaches onAdLoaded.
	        adView.setAdListener(adLoadedListener);
	        if (visible && AdsUtilities.isCookiesConsentObtained()) {
	        	final AdRequest req = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
	            adView.loadAd(req);
	        }
            
        }
    }

    public static void destroyAds(Activity activity) {
        synchronized (AdsUtilities.class) {
        	// Any exception, such as a NullPointerException when the activity has no ads view, is
        	// logged instead of thrown. Teardown therefore continues.
        	try {
                AdView adView = (AdView) activity.findViewById(R.id.ads);
                if (AdsUtilities.iCurrentAdView == adView) AdsUtilities.iCurrentAdView = null;
                adView.destroy();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
        }
    }

    /**
     * Same lookup and error handling as destroyAds, but the view stays recorded as the current
     * banner.
     */
    public static void pauseAds(Activity activity) {
        synchronized (AdsUtilities.class) {
        	try {
                AdView adView = (AdView) activity.findViewById(R.id.ads);
                adView.pause();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
        }
    }

    public static void resumeAds(Activity activity) {
        synchronized (AdsUtilities.class) {
        	try {
            	AdView adView = (AdView) activity.findViewById(R.id.ads);
                adView.resume();
			} catch (Exception e) {
				LogUtilities.show(AdsUtilities.class, e);
			}
        }
    }

    /**
     * Defaults to false, so consent counts as missing until the key is stored as true.
     */
    public static boolean isCookiesConsentObtained() {
        return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false);
    }

    /**
     * Returns true when the consent page was launched, which happens whenever consent is not
     * stored. HtmlActivity gets the localized cookies_policy html asset, the consent key, and the
     * accept and exit labels.
     */
    public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
        boolean showCookiesConsentDialog = !AdsUtilities.isCookiesConsentObtained();
        if (showCookiesConsentDialog) {
            String fileName = "file:///android_asset/" + Main.getInstance().getLocalizedAsset("cookies_policy", "html");
            HtmlActivity.show(activity, fileName, COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
        }
        return showCookiesConsentDialog;
    }

    /**
     * Returns null when ads are off. Otherwise it returns an interstitial that has a request only
     * if consent is stored. Without consent, showInterstitialAd later finds it not loaded and just
     * calls onAdClosed.
     */
    public static InterstitialAd loadInterstitialAd(Activity activity) {
        initialize(activity);
        if (Main.getInstance().isShowingAds()) {
            InterstitialAd interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
            if (AdsUtilities.isCookiesConsentObtained()) {
            	final AdRequest req = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
            	interstitialAd.loadAd(req);
            }
            return interstitialAd;
        } else {
            return null;
        }
    }

    public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener adListener) {
        boolean layoutDisplayed = false;
        if ((interstitialAd != null) && interstitialAd.isLoaded() && Main.getInstance().isShowingAds()) {
            // Every call that reaches here raises the counter, whether or not the ad shows. For
            // example, stored 0 shows and saves 1, stored 1 and 2 skip, and stored 3 shows again.
            int attempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
            // Only every third attempt actually shows the interstitial
            if ((attempts % 3) == 0) {
                ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, (attempts + 1));
                ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
                // The count of shown interstitials is kept apart from the attempt counter and
                // rises only on a real show.
                ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, (ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1));

                AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, adListener));
                layoutDisplayed = true;
            } else ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, (attempts + 1));
        }

        // When nothing was shown, for any reason, onAdClosed is called at once, so the caller
        // continues the same way as after a closed ad.
        if (!layoutDisplayed && (adListener != null)) adListener.onAdClosed();
    }

    public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitialAd) {
        // A shown interstitial is used up: a new one is loaded for the next attempts.
        if ((interstitialAd != null) && (! interstitialAd.isLoaded())) interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build());
    }
}
