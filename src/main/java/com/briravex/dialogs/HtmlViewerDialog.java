/*
 * Shows a web page inside an alert dialog, optionally with a checkbox under it. A constructor
 * picks the theme by API level, then init inflates the layout, wires up the WebView and checkbox,
 * starts loading the URL and sets the view as the dialog content. While the dialog is open, the
 * back key goes back through the page history before it closes the dialog. Callers read the
 * checkbox through isCheckChecked or its alias.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.briravex.countdowns.R;

public class HtmlViewerDialog extends AlertDialog {
    private WebView iWebView;
    private CheckBox iCheckBox;

    /**
     * Private, so every public constructor picks the API-dependent theme before init runs.
     */
    private HtmlViewerDialog(Context context) {
    	super (context, ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
        // Below API 21 the Holo dialog theme is used and the window background is made transparent
        // so only the inflated layout's own background shows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public HtmlViewerDialog(Context context, String url, boolean checked) {
    	this(context);
    	// Only this constructor shows the checkbox.
    	init(url, true, checked);
    }

    public HtmlViewerDialog(Context context, String url) {
    	this(context);
    	init(url, false, false);
    }

    @SuppressLint("InflateParams")
	public void init(String url, boolean showCheck, boolean setAsChecked) {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
        
        iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        iCheckBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        iCheckBox.setChecked(setAsChecked);
        iWebView = (WebView) view.findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView, which is what gives
        // onBackPressed a history to go back through.
        iWebView.setWebViewClient(new WebViewClient());
		iWebView.loadUrl(url);
        
        setView(view);
    }
    
    @Override
    public void onBackPressed() {
        if (iWebView.canGoBack()) iWebView.goBack();
        else super.onBackPressed();
    }

    public boolean isCheckChecked() {
        // A hidden checkbox always reads as unchecked, whatever flag init gave it.
        return ((iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked());
    }

    public boolean isNotShowAnymoreChecked() {
        return isCheckChecked();
    }
}
