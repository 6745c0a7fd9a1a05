/*
 * RecyclerView subclass registered with the app's skinning through the application's skin call.
 * Its background can be skinned, but it has no foreground: getForegroundColors returns null and
 * both color setters ignore their argument.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lornevik.streaming.app.StreamingApp;

public class SnRecyclerView extends RecyclerView implements Skinnable {

    private SkinnableViewDelegate mSkinnableViewDelegate;

    public SnRecyclerView(Context context) {
        this(context, null);
    }

    public SnRecyclerView(Context context, AttributeSet attrs) {
        // Passes 0 as the default style, so only the given attributes and the theme apply.
        this(context, attrs, 0);
    }

    public SnRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!this.isInEditMode()) {
            // Both the delegate and the skin call are created only outside edit mode; in a layout
            // preview the delegate field stays null.
            this.mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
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
        // Returns whatever resource id the delegate holds.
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
        // Callers receive null here, not an empty color list.
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList foregroundColors) {
        // Nothing to do
    }


    @Override
    public void setForegroundColor(int foregroundColor) {
        // Nothing to do
    }
}
