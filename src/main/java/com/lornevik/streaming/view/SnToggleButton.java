/*
 * ToggleButton subclass that joins the app's skinning and applies textAllCaps itself. It reports
 * checked-state changes to the app's own listener type, together with whether the change came from
 * a user click. performClick sets a flag that the next setChecked call reads and clears. A guard
 * stops a listener that calls setChecked from being notified again.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lornevik.streaming.R;
import com.lornevik.streaming.app.StreamingApp;

import java.util.Locale;

public class SnToggleButton extends ToggleButton implements Skinnable, SnCheckable {
    private SkinnableViewDelegate mSkinnableViewDelegate;

    private boolean mAllCaps;
    private Locale mLocale;

    /**
     * True only while the listener callback is running.
     */
    private boolean mBroadcasting;
    /**
     * Set by performClick and cleared by every setChecked(boolean, boolean) call.
     */
    private boolean mFromUi;
    private com.lornevik.streaming.view.OnCheckedChangeListener mOnCheckedChangeListener;

    public SnToggleButton(Context context) {
        this(context, null);
    }

    public SnToggleButton(Context context, AttributeSet attrs) {
        // Defaults to the platform toggle button style.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public SnToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLocale = context.getResources().getConfiguration().locale;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnTextView);
        mAllCaps = a.getBoolean(R.styleable.SnTextView_android_textAllCaps, false);
        a.recycle();

        this.mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()){
            ((StreamingApp)context.getApplicationContext()).skin(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delegate hears of attach after the base view, and of detach before it.
        this.mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence textToSet = text;
        // Uppercases with the locale captured at construction; text set during the base
        // constructor is not affected, since mAllCaps is still false then.
        if (this.mAllCaps && textToSet != null) {
            textToSet = textToSet.toString().toUpperCase(this.mLocale);
        }
        super.setText(textToSet, type);
    }

    @Override
    public Drawable getBackground(){
        return super.getBackground();
    }

    public int getBackgroundResource(){
        return this.mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(drawable);
        } else {
            super.setBackground(drawable);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // Returns the full state list, including per-state text colors.
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    @Override
    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }



    @Override
    public boolean performClick() {
        // Set before super.performClick, whose toggle reaches setChecked(boolean) with the flag
        // still true, so the listener is told the change came from the UI.
        mFromUi = true;
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Calls made from code see mFromUi false unless a click is in progress.
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi){
        // The listener fires only on a real change: setting true on a button that is already
        // checked notifies nobody.
        if (isChecked() != checked) {
            // Avoid infinite recursions if setChecked() is called from a listener
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    // Called before super.setChecked, so inside the callback isChecked() still
                    // returns the old state. If the listener calls setChecked(x), that nested call
                    // skips notification and applies x, but the outer call then applies checked
                    // last, so the outer value wins.
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }

                mBroadcasting = false;
            }
        }

        // Reset it in case we have been called internally
        mFromUi = false;

        // Runs whether or not the value changed or a notification was skipped.
        super.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(com.lornevik.streaming.view.OnCheckedChangeListener listener) {
        // Replaces any previous listener; null turns notifications off.
        mOnCheckedChangeListener = listener;
    }
}
