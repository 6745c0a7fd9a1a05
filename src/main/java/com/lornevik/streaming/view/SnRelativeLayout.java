/*
 * RelativeLayout container that joins the app's skinning. It registers itself with the
 * application's skin call, keeps a delegate informed of window attach and detach, and exposes the
 * delegate's background resource. It has no foreground color, so getForegroundColors returns null
 * and both color setters do nothing.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lornevik.streaming.app.StreamingApp;

public class SnRelativeLayout extends RelativeLayout implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;

    public SnRelativeLayout(Context context) {
        this(context, null);
    }

    public SnRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The delegate is built even in edit mode; only the skin call is skipped there.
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
        // Null signals that this container has no foreground color to skin.
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
    }


    @Override
    public void setForegroundColor(int color) {
    }
}
