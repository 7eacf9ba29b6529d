/*
 * Shows a web page from the URL extra in a WebView, with optional accept and cancel buttons below
 * it. A click on either button stores true or false under the preference name extra when one is
 * given, may terminate the app on cancel, and then closes the screen. Back and the up button first
 * step back through the page history and act as cancel only once none is left. The static show
 * overloads build and start the launching intent.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
			    view.loadUrl(url);
			    return false;
			}
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// Buttons appear only when the preference extra key is present. The six-argument show
		// always puts it, even as null, while the URL-only show never does.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME)?View.VISIBLE:View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// The result is RESULT_OK however the screen closes; a button choice is reported through
		// the stored preference instead.
		setResult(RESULT_OK);
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
        AdsUtilities.destroyAds(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // If the app was terminated while this screen was away, it closes on return instead of
        // resuming ads.
        if (Main.getInstance().terminated()) finish();
        else AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
        AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
			((WebView) findViewById(R.id.web_view)).goBack();
		} else {
	        // With no page history left, back counts as a cancel click, so it stores false and
	        // terminates the app when the terminate-if-cancelled extra is set.
	        onClick(findViewById(R.id.cancel_button));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (((WebView) findViewById(R.id.web_view)).canGoBack()) {
				((WebView) findViewById(R.id.web_view)).goBack();
			} else {
		        onClick(findViewById(R.id.cancel_button));
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// Accept stores true and cancel stores false under the given preference name, if any.
		if (getIntent().getStringExtra(EXTRA_PREFERENCE_NAME) != null) ApplicationPreferences.putBoolean(
				getIntent().getStringExtra(EXTRA_PREFERENCE_NAME),
				view.getId() == R.id.accept_button);
		// Terminates only when the caller asked for it and the click came from the cancel button,
		// including back or up routed to it.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) &&
				view.getId() == R.id.cancel_button) Main.getInstance().terminate();
        finish();
	}

	static public void show(
			Context context, String url, String preferenceName,
			String acceptText, String cancelText, boolean terminateIfCancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preferenceName);
		intent.putExtra(EXTRA_ACCEPT_TEXT, acceptText);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancelText);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminateIfCancelled);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static public void show(
			Context context, String url, String preferenceName,
			int acceptTextId, int cancelTextId, boolean terminateIfCancelled) {
		// Resolves the button labels from string resources before delegating.
		show(context, url, preferenceName, context.getString(acceptTextId), context.getString(cancelTextId), terminateIfCancelled);
	}

	static public void show(
			Context context, String url, String preferenceName,
			int acceptTextId, int cancelTextId) {
		// Passes false, so cancelling through this overload never terminates the app.
		show(context, url, preferenceName, acceptTextId, cancelTextId, false);
	}

	static public void show(Context context, String url, String preferenceName, String acceptText, String cancelText) {
	}

	/**
	 * Puts no preference extra, so the page opens without buttons.
	 */
	static public void show(Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
