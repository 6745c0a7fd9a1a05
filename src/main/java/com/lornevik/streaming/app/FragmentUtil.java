package com.lornevik.streaming.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lornevik.streaming.data.SnBundle;
import com.lornevik.streaming.util.Log;

/**
 * Provides some helpers to work with Fragment API
 */
public class FragmentUtil {
    /** Argument: logical class name of the fragment */
    public static final String ARG_STR_CLASS = "Class";

    /** Argument: logical identifier of the fragment */
    public static final String ARG_STR_ID = "Id";

    /** Argument: localized string label */
    public static final String ARG_STR_LABEL = "StrLabel";

    /** Argument: reference to an integer resource. */
    public static final String ARG_INT_LABEL = "IntLabel";

    /** Argument: reference to a drawable resource. */
    public static final String ARG_INT_ICON = "IntIcon";

    /**
     * Show widget through a {@link WidgetDialogFragment}.
     *
     * @param parent
     *            parent fragment
     * @param fragmentArgs
     *            bundle keeping the Fragment to display
     * @see #instantiateFromBundle(Context, Bundle)
     */
    @Deprecated
    public static void showWidgetInDialog(Fragment parent, Bundle fragmentArgs) {
        // Uses the parent's child fragment manager, so the duplicate check below sees only dialogs
        // shown from this same parent fragment.
        FragmentManager fm = parent.getChildFragmentManager();
        String tag = WidgetDialogFragment.class.getSimpleName();

        // Avoid spawning two or more instances
        if (fm.findFragmentByTag(tag) != null) {
            // A dialog with this tag is already attached, so repeated calls while it is open do
            // nothing. The tag is the class's simple name, so a parent can have only one such
            // dialog at a time.
            return;
        }

        // Set Dialog style to STYLE_NO_TITLE
        int themeId = ApplicationUtil.getTheme(parent.getActivity());
        // The wrapped fragment's arguments are nested under the key
        // FragmentUtil.class.getSimpleName(), so the dialog has to read them back with that same
        // key.
        Bundle dialogArgs = new Bundle();
        dialogArgs.putInt("Style", WidgetDialogFragment.STYLE_NO_TITLE);
        dialogArgs.putInt("Theme", themeId);
        dialogArgs.putBundle(FragmentUtil.class.getSimpleName(), fragmentArgs);

        WidgetDialogFragment df = new WidgetDialogFragment();
        df.setArguments(dialogArgs);
        // Theme 0 lets DialogFragment choose the theme that goes with STYLE_NO_TITLE.
        df.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        FragmentTransaction ft = fm.beginTransaction();
        // Put the Fragment on the back stack
        ft.addToBackStack(tag);
        // show() commits the transaction. Because it was added to the back stack under the tag,
        // Back pops the dialog.
        df.show(ft, tag);
    }

    /**
     * A null fragment is never displayed. A fragment that is not a Widget is always displayed. A
     * Widget decides for itself.
     */
    public static boolean shouldBeDisplayed(Fragment fragment, Bundle appConfig,
            Bundle station, Bundle widgetArgs) {
        if (fragment == null) {
            return false;
        }

        if (fragment instanceof Widget) {
            return ((Widget) fragment).shouldBeDisplayed(appConfig, station, widgetArgs);
        }

        return true;
    }

    public static boolean shouldBeDisplayed(Context context, Bundle fragmentArgs, Bundle appConfig,
            Bundle station) {
        // Builds a fresh fragment only to ask it this question. If instantiation fails, the null
        // fragment makes this return false.
        return shouldBeDisplayed(instantiateFromBundle(context, fragmentArgs), appConfig,
                station, fragmentArgs);
    }

    /**
     * @param context
     *            any context
     * @param fragmentArgs
     *            a bundle with at least the fragment class name to instantiate under the key
     *            {@link #ARG_STR_CLASS}
     * @return a Fragment instance, or null if an error occurred.
     * @see Fragment#instantiate(Context, String, Bundle)
     */
    public static Fragment instantiateFromBundle(Context context, Bundle fragmentArgs) {
        // A null bundle gives null rather than an exception, so callers must handle a null
        // fragment.
        if (fragmentArgs == null) {
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate null fragment.");
            return null;
        }

        String className = fragmentArgs.getString(ARG_STR_CLASS);
        try {
            // The fragment gets a shallow copy of the bundle. Top-level keys put on the caller's
            // bundle afterwards do not reach the fragment's arguments.
            return Fragment.instantiate(context, className, new Bundle(fragmentArgs));
        } catch (Fragment.InstantiationException e) {
            // Only InstantiationException is turned into a null result. Any other exception
            // propagates to the caller.
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate fragment class: " + className);
        }
        return null;
    }

    /**
     * Normalizes fragment arguments by putting a default Id built from the class name and the
     * label:
     * <ul>
     * <li>{@link #ARG_INT_LABEL} is used for a localized value. In that case, <code>0</code> is the
     * invalid value.</li>
     * <li>{@link #ARG_STR_LABEL} is used otherwise.</li>
     * </ul>
     *
     * @param context
     *            resource provider
     * @param fragmentArgs
     *            a fragment arguments
     */
    public static void normalize(Context context, Bundle fragmentArgs) {
        if (context == null || fragmentArgs == null) {
            return;
        }

        // Put Id if needed.
        String className = fragmentArgs.getString(FragmentUtil.ARG_STR_CLASS);
        // getInt returns 0 when the key is absent, so 0 means there is no resource label.
        int labelRes = fragmentArgs.getInt(FragmentUtil.ARG_INT_LABEL);
        // A resource label is used by its number, not by its localized text, so the Id does not
        // change with the locale. For example, labelRes 42 gives the label "42".
        String label = labelRes != 0 ? String.valueOf(labelRes) : fragmentArgs
                .getString(FragmentUtil.ARG_STR_LABEL);
        SnBundle.putDefaultId(fragmentArgs, className, label);
    }
}
