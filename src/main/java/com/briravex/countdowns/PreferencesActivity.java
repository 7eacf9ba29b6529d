package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.vending.billing.LicenseService;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

/**
 * Hosts PreferencesFragment, the global settings.
 */
public class PreferencesActivity extends AppCompatActivity {
    /**
     * Each replace puts the fragment under this tag, which is how results are forwarded to it.
     */
    private static final String FRAGMENT_TAG = PreferencesFragment.class.getName();

    private InAppEventsObserverBroadcastReceiver iReceiver;
    private AdLoadedListener iAdLoadedListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        iReceiver = new InAppEventsObserverBroadcastReceiver(this);
        recreateCurrentFragment();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));

        // The listener is kept so that a change of state can set the visibility again with the
        // same one.
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
        // Events are received only while resumed; the receiver is disabled in onPause before the
        // ads are paused.
        iReceiver.enable();
    }

    @Override
    protected void onPause() {
        iReceiver.disable();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every item counts as handled, not only home.
        return true;
    }

    /**
     * Replaces the settings with a fresh fragment, so they show the stored values again (after a
     * restore or a change of the pro version state). A restore may end while the activity is
     * stopped, hence the commit allowing state loss: the fragment keeps no state of its own.
     */
    public void recreateCurrentFragment() {
        // replace keeps a single fragment under the tag.
        getFragmentManager().beginTransaction().replace(R.id.list, new PreferencesFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ringtone picker is started by the activity, so its result is handed to the fragment.
        getFragmentManager().findFragmentByTag(FRAGMENT_TAG).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fragment permission results exist only from M; earlier versions grant permissions at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getFragmentManager().findFragmentByTag(FRAGMENT_TAG).
                onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for a promo code and hands it to the licence service; a refused code asks again, with
     * the dialog saying that the last code was not valid.
     */
    public static void onPromoCodeEnterRequired(final Activity activity, boolean lastCodeNotValid) {
        MultiEditTextDialog dialog = new MultiEditTextDialog(activity, null, false, lastCodeNotValid ? R.string.promo_code_not_valid : 0);
        dialog.setTitle(R.string.promo_code);
        dialog.setMaxLines(1);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code is trimmed first, so blanks around a pasted code do not make it fail. A
                // refused code opens a new dialog, until a code is accepted or the user cancels.
                if (! LicenseService.isPromoCodeValid(activity, ((MultiEditTextDialog) dialog).getText().trim())) onPromoCodeEnterRequired(activity, true);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
        InAppEventsObserverBroadcastReceiver(Context context) {
            super(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
            // The ads and the buy and version entries of the settings follow the pro version state.
            if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
                // Both events are handled the same way: the ads and the settings are built again
                // from the current state.
                AdsUtilities.setAdsVisibility(PreferencesActivity.this, iAdLoadedListener);
                recreateCurrentFragment();
            }
        }

        public void enable() {
            // Exactly the two actions InAppPurchaseObserver sends.
            super.enable(new String[]{InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED});
        }
    }
}
