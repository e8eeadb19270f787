/*
 * Stand-in for the badge library that no package registry serves: a small view that draws its
 * text in a filled round badge over the top-end corner of the view it is bound to. Not the real
 * library.
 */
package badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BadgeView extends View {
    float padding;
    float textSize;
    float offsetX;
    float offsetY;
    boolean showShadow;
    private String text;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BadgeView(Context context) {
        super(context);
        background.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textSize = 11 * getResources().getDisplayMetrics().scaledDensity;
        setVisibility(GONE);
    }

    /** Replaces the target in its parent by a frame holding the target and this badge. */
    void bind(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout frame = new FrameLayout(getContext());
        if (parent != null) {
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            parent.addView(frame, index, target.getLayoutParams());
        }
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public BadgeView setBadgeText(String text) {
        this.text = text;
        setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    public void hide(boolean animate) {
        setVisibility(GONE);
    }

    public BadgeView setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
        return this;
    }

    public BadgeView setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null || text.isEmpty()) {
            return;
        }
        textPaint.setTextSize(textSize);
        if (showShadow) {
            background.setShadowLayer(2, 0, 1, Color.argb(80, 0, 0, 0));
        }
        float radius = Math.max(textPaint.measureText(text), textSize) / 2 + padding + textSize / 4;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float cx = rtl ? radius + offsetX : getWidth() - radius - offsetX;
        float cy = radius + offsetY;
        canvas.drawCircle(cx, cy, radius, background);
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
