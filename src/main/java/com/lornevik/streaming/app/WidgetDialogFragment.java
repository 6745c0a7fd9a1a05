package com.lornevik.streaming.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog that shows a widget, described by a {@link FragmentUtil} bundle, as its child fragment.
 * <p>
 * Arguments: the widget bundle under {@link #ARG_BUNDLE_FRAGMENT_UTIL}; a title string, its colour
 * and an icon shown next to it ({@link #ARG_INT_TITLE_RES}, {@link #ARG_INT_TITLE_COLOR},
 * {@link #ARG_INT_TITLE_ICON}); and, for a dialog without a title, the style and theme of the
 * dialog ({@link #ARG_INT_STYLE}, {@link #ARG_INT_THEME}).
 * </p>
 */
public class WidgetDialogFragment extends DialogFragment {

    public static final String ARG_INT_STYLE = "Style";
    public static final String ARG_INT_THEME = "Theme";
    public static final String ARG_INT_TITLE_RES = "TitleRes";
    public static final String ARG_INT_TITLE_COLOR = "TitleColor";
    public static final String ARG_INT_TITLE_ICON = "TitleIcon";
    public static final String ARG_BUNDLE_FRAGMENT_UTIL = "FragmentUtil";

    private static final String SAVE_INT_CONTAINER_ID = "ContainerId";

    /** Id of the view that holds the widget; kept across re-creation for the restored widget. */
    private int mContainerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A title needs a window title, so the style and theme arguments apply only to a dialog
        // without one.
        Bundle args = getArguments();
        if (args != null && getTitleRes() <= 0) {
            setStyle(args.getInt(ARG_INT_STYLE, STYLE_NORMAL), args.getInt(ARG_INT_THEME, 0));
        }

        mContainerId = savedInstanceState != null ? savedInstanceState.getInt(SAVE_INT_CONTAINER_ID)
                : View.generateViewId();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleRes = getTitleRes();
        if (titleRes <= 0) {
            return super.onCreateDialog(savedInstanceState);
        }

        // Same dialog theme as the app's other titled dialogs.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        dialog.setTitle(titleRes);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout widgetContainer = new FrameLayout(inflater.getContext());
        widgetContainer.setId(mContainerId);
        return widgetContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After re-creation the child fragment manager has restored the widget already.
        if (getChildFragmentManager().findFragmentById(mContainerId) == null) {
            Bundle args = getArguments();
            Bundle widgetArgs = args == null ? null : args.getBundle(ARG_BUNDLE_FRAGMENT_UTIL);
            Fragment widget = FragmentUtil.instantiateFromBundle(getActivity(), widgetArgs);
            if (widget != null) {
                getChildFragmentManager().beginTransaction().add(mContainerId, widget).commit();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title view exists once the dialog is shown.
        Dialog dialog = getDialog();
        Bundle args = getArguments();
        if (dialog != null && args != null && getTitleRes() > 0) {
            updateDialogTitleColor(dialog, args.getInt(ARG_INT_TITLE_COLOR, Integer.MIN_VALUE));

            int titleIcon = args.getInt(ARG_INT_TITLE_ICON);
            View title = dialog.findViewById(android.R.id.title);
            if (titleIcon != 0 && title instanceof TextView) {
                TextView titleView = (TextView) title;
                titleView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, 0, 0, 0);
                titleView.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_INT_CONTAINER_ID, mContainerId);
    }

    /**
     * Sets the text colour of the dialog's window title.
     *
     * @param dialog
     *            a dialog with a window title
     * @param color
     *            the colour; Integer.MIN_VALUE leaves the title as it is
     */
    public static void updateDialogTitleColor(Dialog dialog, int color) {
        if (dialog == null || color == Integer.MIN_VALUE) {
            return;
        }

        View title = dialog.findViewById(android.R.id.title);
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }

    /**
     * @return the title string resource, or 0 or less for none.
     */
    private int getTitleRes() {
        Bundle args = getArguments();
        return args == null ? 0 : args.getInt(ARG_INT_TITLE_RES);
    }
}
