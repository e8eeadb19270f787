/*
 * Stand-in for the badge library that no package registry serves: builds a BadgeView with the
 * settings the app's adapters call. Not the real library.
 */
package badge;

import android.content.Context;
import android.view.View;

public class BadgeBuilder {
    private final BadgeView badge;

    public BadgeBuilder(Context context) {
        badge = new BadgeView(context);
    }

    public BadgeBuilder setBadgePadding(float padding, boolean isDp) {
        badge.padding = isDp ? dp(padding) : padding;
        return this;
    }

    public BadgeBuilder setBadgeTextSize(float size, boolean isSp) {
        badge.textSize = isSp ? size * badge.getResources().getDisplayMetrics().scaledDensity : size;
        return this;
    }

    public BadgeBuilder setBadgeTextColor(int color) {
        badge.setBadgeTextColor(color);
        return this;
    }

    public BadgeBuilder setBadgeBackgroundColor(int color) {
        badge.setBadgeBackgroundColor(color);
        return this;
    }

    public BadgeBuilder setShowShadow(boolean showShadow) {
        badge.showShadow = showShadow;
        return this;
    }

    public BadgeBuilder setGravityOffset(float x, float y, boolean isDp) {
        badge.offsetX = isDp ? dp(x) : x;
        badge.offsetY = isDp ? dp(y) : y;
        return this;
    }

    /** Puts the badge over the target's top-end corner. */
    public BadgeView bindTarget(View target) {
        badge.bind(target);
        return badge;
    }

    private float dp(float value) {
        return value * badge.getResources().getDisplayMetrics().density;
    }
}
