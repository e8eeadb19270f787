/*
 * Gives an EditText a clear icon in its left or right compound-drawable slot, shown only while
 * there is text. A text watcher refreshes the icon after every edit, and onTouchEvent treats a
 * finger-up inside the icon's strip as a tap that empties the text and notifies the listener.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.learn.english.in.nepali.R;

/** An EditText with a clear icon on one side; a tap on the icon empties the text. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear);
        // setCompoundDrawables draws each drawable at its own bounds, so the icon needs bounds
        // before it can appear.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                showClearIcon();
            }
        });
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        showClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showClearIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        // Sets all four compound drawables at once, so the unused side, top and bottom are
        // cleared.
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            int width = clearIcon.getBounds().width() + getPaddingLeft() + getPaddingRight();
            // The strip is the icon width plus both horizontal paddings: with a 48px icon, 16px
            // paddings and a 400px-wide view with the icon on the right, taps past x=320 clear the
            // text.
            boolean onIcon = location == Location.LEFT ? event.getX() < width : event.getX() > getWidth() - width;
            if (onIcon) {
                // Emptying the text runs the watcher, which hides the icon.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
