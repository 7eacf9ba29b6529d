// Stand-in for the design support library's FloatingActionButton: a clickable image button drawn
// on a round solid background (its android:backgroundTint, else the theme's accent colour), in a
// normal or a mini diameter.
package android.support.design.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final int NORMAL_DIAMETER_DP = 56, MINI_DIAMETER_DP = 40, ELEVATION_DP = 6;
    private static final int FALLBACK_COLOR = 0xff607d8b;

    private int iSize = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A background given in the layout is kept; otherwise the button gets its circle, which
        // the view's own background tint (if any) colours.
        if ((attrs == null) || (attrs.getAttributeValue(ANDROID_NAMESPACE, "background") == null)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(getAccentColor(context));
            setBackground(circle);
            setPadding(0, 0, 0, 0);
        }
        setScaleType(ScaleType.CENTER_INSIDE);
        if ((Build.VERSION.SDK_INT >= 21) && (getElevation() == 0)) setElevation(dp(ELEVATION_DP));
    }

    private static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // Reads only the framework colorAccent on API 21+, else a fixed colour; the library reads
        // the support colorAccent on every API level.
        if ((Build.VERSION.SDK_INT >= 21) && context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) return value.data;
        return FALLBACK_COLOR;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setSize(int size) {
        if (size != iSize) {
            iSize = size;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = dp((iSize == SIZE_MINI) ? MINI_DIAMETER_DP : NORMAL_DIAMETER_DP);
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }
}
