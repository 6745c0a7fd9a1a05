/*
 * RadioButton subclass that takes part in the app's skinning. It hands itself to the application's
 * skin call on construction and keeps a delegate informed of window attach and detach. It maps the
 * skin's foreground color onto its text color.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.lornevik.streaming.app.StreamingApp;

public class SnRadioButton extends RadioButton implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;

    public SnRadioButton(Context context) {
        this(context, null);
    }

    public SnRadioButton(Context context, AttributeSet attrs) {
        // Defaults to the platform radio button style, so it looks like a plain RadioButton when
        // no style is given.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public SnRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Layout previews skip the call, since it needs the application object to be a
        // StreamingApp.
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
    public Drawable getBackground(){
        return super.getBackground();
    }

    public int getBackgroundResource(){
        return this.mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable drawable) {
        // setBackground exists only from API 16, so older releases use the deprecated
        // setBackgroundDrawable.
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
        // Returns the full state list, so a skin can read pressed or checked colors as well as the
        // default.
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
}
