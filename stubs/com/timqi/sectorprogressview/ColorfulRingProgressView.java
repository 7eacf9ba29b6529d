// Stand-in for the sector-progress-view library's ColorfulRingProgressView: a View drawing a
// faint full ring and, over it, an arc from the top, clockwise, to the given percent.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ColorfulRingProgressView extends View {
    private static final int DEFAULT_DIAMETER_DP = 120;
    private static final int TRACK_COLOR = 0x22000000, FALLBACK_COLOR = 0xff607d8b;
    /**
     * The ring's width as a share of the view's smaller side.
     */
    private static final float STROKE_SHARE = 0.08f;

    private final Paint iTrackPaint, iArcPaint;
    private final RectF iBounds = new RectF();
    private float iPercent = 0;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    /**
     * This stub reads nothing from attrs, unlike the library's view, which takes its colours,
     * stroke width, start angle and percent from XML attributes; here the arc always uses the
     * theme's accent colour and always starts at the top.
     */
    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iTrackPaint.setStyle(Paint.Style.STROKE);
        iTrackPaint.setColor(TRACK_COLOR);
        iArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iArcPaint.setStyle(Paint.Style.STROKE);
        iArcPaint.setStrokeCap(Paint.Cap.ROUND);
        iArcPaint.setColor(getAccentColor(context));
    }

    private static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        if ((Build.VERSION.SDK_INT >= 21) && context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) return value.data;
        return FALLBACK_COLOR;
    }

    public void setPercent(float percent) {
        iPercent = percent;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = Math.round(DEFAULT_DIAMETER_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) return;
        float stroke = size * STROKE_SHARE;
        iTrackPaint.setStrokeWidth(stroke);
        iArcPaint.setStrokeWidth(stroke);
        // The ring is centred in the padded area, kept inside it by half the stroke.
        float left = getPaddingLeft() + ((width - size) / 2) + (stroke / 2);
        float top = getPaddingTop() + ((height - size) / 2) + (stroke / 2);
        iBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(iBounds, iTrackPaint);
        float sweep = 360f * Math.max(0f, Math.min(100f, iPercent)) / 100f;
        if (sweep > 0) canvas.drawArc(iBounds, -90f, sweep, false, iArcPaint);
    }
}
