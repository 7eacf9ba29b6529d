// Stand-in for the ad service's banner AdView: a plain light band marked "Ad" (no network). A load
// is reported to the listener's onAdLoaded on the main thread; while paused the report waits for
// resume, and destroy drops it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String LABEL = "Ad";
    private static final int HEIGHT_DP = 50, TEXT_SIZE_DP = 14;
    private static final int BACKGROUND_COLOR = 0xffeeeeee, TEXT_COLOR = 0xff757575;

    private final Paint iTextPaint;
    private final Handler iHandler;
    private final Runnable iReportLoaded = new Runnable() {
        public void run() {
            reportLoaded();
        }
    };
    private AdListener iAdListener = null;
    private boolean iPaused = false, iDestroyed = false, iLoadPending = false;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iHandler = new Handler(Looper.getMainLooper());
        if ((attrs == null) || (attrs.getAttributeValue(ANDROID_NAMESPACE, "background") == null)) setBackgroundColor(BACKGROUND_COLOR);
        iTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iTextPaint.setColor(TEXT_COLOR);
        iTextPaint.setTextAlign(Paint.Align.CENTER);
        iTextPaint.setTextSize(TEXT_SIZE_DP * getResources().getDisplayMetrics().density);
    }

    public void setAdListener(AdListener adListener) {
        iAdListener = adListener;
    }

    /**
     * The request is ignored and nothing is fetched: this stub only posts a call to onAdLoaded,
     * unlike the real AdView, which requests an ad over the network and can report a failure to
     * load instead.
     */
    public void loadAd(AdRequest adRequest) {
        if (iDestroyed) return;
        iHandler.post(iReportLoaded);
    }

    private void reportLoaded() {
        if (iDestroyed) return;
        if (iPaused) {
            iLoadPending = true;
            return;
        }
        if (iAdListener != null) iAdListener.onAdLoaded();
    }

    public void pause() {
        iPaused = true;
    }

    public void resume() {
        iPaused = false;
        if (iLoadPending && ! iDestroyed) {
            iLoadPending = false;
            iHandler.post(iReportLoaded);
        }
    }

    public void destroy() {
        iDestroyed = true;
        iLoadPending = false;
        iAdListener = null;
        iHandler.removeCallbacks(iReportLoaded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float baseline = (getHeight() / 2f) - ((iTextPaint.descent() + iTextPaint.ascent()) / 2f);
        canvas.drawText(LABEL, getWidth() / 2f, baseline, iTextPaint);
    }
}
