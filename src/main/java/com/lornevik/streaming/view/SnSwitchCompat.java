/*
 * SwitchCompat subclass for the app's skinning that also applies textAllCaps itself. The
 * constructor records the flag and the configuration locale. Every setText call then uppercases
 * the text with that locale before passing it on. Backgrounds go through the skin delegate, while
 * foreground color calls are ignored and report null.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lornevik.streaming.R;
import com.lornevik.streaming.app.StreamingApp;

import java.util.Locale;

public class SnSwitchCompat extends SwitchCompat implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;
    private boolean mAllCaps;
    /**
     * Captured once in the constructor; a later locale change does not update it.
     */
    private Locale mLocale;

    public SnSwitchCompat(Context context) {
        this(context, null);
    }

    public SnSwitchCompat(Context context, AttributeSet attrs) {
        // Uses the app's own switchStyle attribute as the default style.
        this(context, attrs, R.attr.switchStyle);
    }

    public SnSwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mLocale = context.getResources().getConfiguration().locale;
        // defStyle is not passed here, so a textAllCaps value set only in that default style
        // is not seen.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnTextView);
        // A missing attribute means false, so text is left as given.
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
        // While the base constructor runs, mAllCaps is still false, so any text applied there
        // passes through unchanged. With the flag on, "play" becomes "PLAY"; under a Turkish
        // locale a lowercase i becomes a dotted capital İ. Null text goes to super as is.
        if (this.mAllCaps && textToSet != null) {
            // The result is a plain String, so any spans in the input are lost.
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
            // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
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
        // Null signals that the switch takes no skin foreground color.
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Nothing to do
    }

    @Override
    public void setForegroundColor(int color) {
        // Nothing to do
    }

}
