/*
 * Extends the third-party NumberPicker so its selection divider and pressed-button highlight
 * follow a single skin color. The constructor reads that color and the divider thickness from
 * styled attributes, builds a stroked rectangle for the divider and hands the view to the
 * application's skin call. Nothing reaches the base picker until setForegroundColor runs: it
 * recolors both drawables and writes them into the base class's private fields by reflection.
 * getForegroundColors reports that same single color back.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lornevik.streaming.R;
import com.lornevik.streaming.app.StreamingApp;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

public class SnNumberPicker extends NumberPicker implements Skinnable {

    /**
     * Supplies the background resource id through getBackgroundResource and is told of window
     * attach and detach.
     */
    private SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Stroke width in pixels for the divider; 1 when the attribute is absent.
     */
    private int mSelectionDividerHeight;
    /**
     * Always a ShapeDrawable built in the constructor, which is why the casts to ShapeDrawable
     * below hold.
     */
    private Drawable mSelectionDivider;
    /**
     * One ARGB color used both for the divider stroke and for the pressed-button fill; 0, fully
     * transparent, until it is set by the attribute or by setForegroundColor.
     */
    private int mVirtualButtonPressedColor;
    /**
     * Rebuilt as a new ColorDrawable on each internalUpdateCustomParams call.
     */
    private Drawable mVirtualButtonPressedDrawable;

    public SnNumberPicker(Context context) {
        this(context, null);
    }

    public SnNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerStyle);
    }

    public SnNumberPicker(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, defStyle, 0);
        if(typedArray != null){

            // The color is read from the attribute keyed virtualButtonPressedDrawable; a missing
            // value gives 0.
            mVirtualButtonPressedColor = typedArray.getColor(R.styleable.NumberPicker_virtualButtonPressedDrawable, 0);
            mSelectionDividerHeight = typedArray.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, 1);

            typedArray.recycle();
        }

        // The stroke style draws only the rectangle's outline, with the line width taken from the
        // divider height; its color is set later, in internalUpdateCustomParams.
        mSelectionDivider = new ShapeDrawable(new RectShape());
        ((ShapeDrawable)mSelectionDivider).getPaint().setStrokeWidth(mSelectionDividerHeight);
        ((ShapeDrawable)mSelectionDivider).getPaint().setStyle(Paint.Style.STROKE);

        this.mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // The cast needs the application object to be a StreamingApp; layout previews skip the
        // call.
        if (!isInEditMode()){
            ((StreamingApp)context.getApplicationContext()).skin(this);
        }
    }

    // Pushes the custom drawables into the private fields of the base NumberPicker via reflection
    private void internalUpdateCustomParams(){

        ((ShapeDrawable)mSelectionDivider).getPaint().setColor(mVirtualButtonPressedColor);
        // The divider paint is recolored in place above, but the pressed drawable is replaced, so
        // the base field has to be written again on every call.
        mVirtualButtonPressedDrawable = new ColorDrawable(mVirtualButtonPressedColor);

        boolean selectionDividerDone = false;
        boolean virtualButtonPressedDrawableDone = false;

        // getDeclaredFields lists only fields declared by NumberPicker itself, not by its
        // superclasses or this subclass; if neither name is found, the loop ends without changing
        // anything.
        Field[] fields = NumberPicker.class.getDeclaredFields();
        for(Field f : fields){
            if(f.getName().equals("mSelectionDivider") && !selectionDividerDone){
                f.setAccessible(true);
                try {
                // Any failure to write the field is swallowed and the flag below is still set, so
                // the base picker keeps its previous drawable.
                f.set(this, mSelectionDivider);
                } catch (Exception e) {
                }
                selectionDividerDone = true;
            } else if(f.getName().equals("mVirtualButtonPressedDrawable") && !virtualButtonPressedDrawableDone){
                f.setAccessible(true);
                try {
                f.set(this, mVirtualButtonPressedDrawable);
                } catch (Exception e) {
                }
                virtualButtonPressedDrawableDone = true;
            }

            // Stops scanning once both fields have been handled.
            if(selectionDividerDone && virtualButtonPressedDrawableDone){
                break;
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delegate is told only after the base view has finished attaching.
        this.mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // On detach the order is reversed: the delegate is told before the base view detaches.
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
        // setBackground exists only from API 16 (JELLY_BEAN), so older releases go through the
        // deprecated setBackgroundDrawable.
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
        // Wraps the one stored color into a list with no state-specific entries.
        return ColorStateList.valueOf(mVirtualButtonPressedColor);
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Only the list's default color is kept; per-state colors are dropped.
        setForegroundColor(colors.getDefaultColor());
    }

    @Override
    public void setForegroundColor(int color) {
        mVirtualButtonPressedColor = color;
        // Without this call the new color stays in the field and the picker keeps drawing the old
        // drawables.
        internalUpdateCustomParams();
    }

    /**
     * <p>{@link EditText EditText} that clears its focus when the Done editor action is performed.</p>
     *
     * @see EditText
     */
    public static class CustomEditText extends EditText {

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        @Override
        public void onEditorAction(int actionCode) {

            super.onEditorAction(actionCode);

            // super runs first so the normal Done handling completes before focus is cleared.
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
            }
        }
    }
}
