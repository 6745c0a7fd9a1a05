/*
 * Builds the drawer menu: a list of rows made from the activity's station widgets, a web-links
 * section header, station link widgets and app widgets. Each row's Bundle is tagged with a row
 * type, and that type drives both the layout the adapter inflates and what a click does. The same
 * view hosts a current-station header with a favorite button, an alarm toggle that sends requests
 * to AlarmService, and an alarm settings button. Local broadcasts and WidgetManager listeners keep
 * the list, header and alarm controls in step with the activity. Each lifecycle callback hands off
 * to per-feature helpers in a fixed order, and every receiver registered while the view exists is
 * removed in the matching teardown step.
 */
package com.lornevik.streamingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.lornevik.streaming.BundleListWidget;
import com.lornevik.streaming.FavoriteDatabase;
import com.lornevik.streaming.adapter.BundleArrayAdapter;
import com.lornevik.streaming.alarm.AlarmResultReceiver;
import com.lornevik.streaming.alarm.AlarmService;
import com.lornevik.streaming.app.FragmentUtil;
import com.lornevik.streaming.app.GoogleAnalyticsUtil;
import com.lornevik.streaming.app.WidgetManager;
import com.lornevik.streaming.station.FavoriteStationDatabase;
import com.lornevik.streaming.station.StationBundle;
import com.lornevik.streaming.station.StationViewHolder;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.StringUtil;
import com.lornevik.streaming.view.OnCheckedChangeListener;
import com.lornevik.streaming.view.SnCompoundImageButton;
import com.lornevik.streaming.viewholder.EventWidgetViewHolder;
import com.lornevik.streaming.viewholder.LinkViewHolder;
import com.lornevik.streaming.viewholder.ListSectionViewHolder;
import com.lornevik.streaming.viewholder.ViewHolder;
import com.lornevik.streaming.viewholder.WidgetViewHolder;

import java.util.ArrayList;

/**
 * Show a list of widgets that are available.
 */
public class MainMenuWidget extends BundleListWidget
		implements WidgetManager.OnWidgetSelectedListener, WidgetManager.OnWidgetListChangedListener, AlarmResultReceiver.Listener {

	/**
	 * Key under which each row Bundle stores its row type; getMenuItemType reads it back and the
	 * adapter uses it as the view type.
	 */
	private static final String BUNDLE_KEY_INT_VIEW_TYPE = "MainMenuViewType";

	// Menu row types.
	private static final int ITEM_TYPE_APP_WIDGET = 0;
	/**
	 * These values double as adapter view types, so together with ITEM_TYPE_APP_WIDGET they must
	 * stay within 0 to 4, because getViewTypeCount returns 5.
	 */
	private static final int ITEM_TYPE_STATION_WIDGET = 1;
	private static final int ITEM_TYPE_STATION_LINK = 2;
	private static final int ITEM_TYPE_STATION_EVENT = 3;
	/**
	 * Non-clickable section header placed just before the station link rows.
	 */
	private static final int ITEM_TYPE_STATION_BROWSE_OTHERS = 4;

	/**
	 * Saved-state key; the value is written from the alarm settings button's visibility and read
	 * back onto the alarm settings frame.
	 */
	private static final String SAVE_INT_ALARM_SETTINGS_VISIBILITY = "AlarmSettingsButtonVisibility";

	/**
	 * Rebuilds the whole list on ACTION_STATION_UPDATED; it is registered in
	 * onActivityCreatedMainList and unregistered in onDestroyViewMainList.
	 */
	private BroadcastReceiver mStationUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			updateMenuItems();
		}
	};

	// Broadcast when the alarm gets enabled or disabled.
	private BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			// The filter holds only ACTION_DISABLED and ACTION_ENABLED, so the else branch runs
			// only if that filter and these checks drift apart. The receiver is registered in
			// onResumeAlarm and removed in onPauseAlarm.
			final String action = data.getAction();
			if (action.equals(AlarmService.ACTION_DISABLED)) {
				onAlarmEnabledChanged(false);
			} else if (action.equals(AlarmService.ACTION_ENABLED)) {
				onAlarmEnabledChanged(true);
			} else {
				Assert.failUnhandledValue(getTag(), action);
			}
		}
	};

	/**
	 * The current station changed.
	 */
	private BroadcastReceiver mStationChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			// The station header exists only between onCreateViewFavorite and
			// onDestroyViewFavorite, so the broadcast's station extra is applied to it only in
			// that window.
			if (mStationViewHolder != null) {
				final Bundle station = data.getBundleExtra(MainActivity.EXTRA_STATION);
				mStationViewHolder.update(station);
			}

			// A station change can alter which widget and link rows appear, whether the favorite
			// button and action bar show, and the alarm settings state, so each of these is
			// refreshed in turn.
			updateMenuItems();
			updateFavoriteButtonVisibility();
			updateActionBarVisibility();
			updateAlarmSettingsVisibility();
		}
	};

	/**
	 * Action bar row, shown only while the current station is playable.
	 */
	private View mActionBar;

	/**
	 * Created in registerFavoriteReceiver and set back to null after it is unregistered, so
	 * teardown unregisters it at most once.
	 */
	private BroadcastReceiver mFavoriteReceiver;
	private StationViewHolder mStationViewHolder;

	private SnCompoundImageButton mAlarmEnabledButton;
	private View mAlarmSettingsButton;

	private View mAlarmSettingsContainer;
	private View mAlarmSettingsFrame;

	private LocalBroadcastManager mLocalBroadcastManager;
	private IntentFilter mAlarmIntentFilter;
	private AlarmResultReceiver mAlarmResultReceiver;
	/**
	 * Last known alarm state, set either by a sync result or by an enable/disable broadcast;
	 * updateAlarmSettingsVisibility reads it.
	 */
	private boolean mAlarmEnabled;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The parent builds the view first; each helper then binds its own part of it. The alarm
		// settings step also looks up the action bar and sets its visibility from the current
		// station.
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		onCreateViewFavorite(view, savedInstanceState);
		onCreateViewAlarm(view, savedInstanceState);
		onCreateViewAlarmSettings(view, savedInstanceState);
		onCreateViewMainList(view, savedInstanceState);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored here because onResumeAlarm and onPauseAlarm use it, and onActivityCreated runs
		// before onResume.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// The main list helper runs last and builds the menu rows after the other parts are set
		// up.
		onActivityCreatedFavorite(savedInstanceState);
		onActivityCreatedAlarm(savedInstanceState);
		onActivityCreatedAlarmSettings(savedInstanceState);
		onActivityCreatedMainList(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the alarm sync and registers the alarm broadcast receiver; onPause undoes both.
		onResumeAlarm();
	}

	@Override
	public void onPause() {
		// Unhooked before the parent's onPause, reversing the order used in onResume, so alarm
		// results and broadcasts stop reaching this fragment.
		onPauseAlarm();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveInstanceStateFavorite(outState);
		onSaveInstanceStateAlarm(outState);
		onSaveInstanceStateAlarmSettings(outState);
		onSaveInstanceStateMainList(outState);
	}

	@Override
	public void onDestroyView() {
		// Teardown mirrors setup: the receivers and listeners added while the view exists are
		// removed before the parent destroys the view.
		onDestroyViewFavorite();
		onDestroyViewAlarm();
		onDestroyViewAlarmSettings();
		onDestroyViewMainList();
		super.onDestroyView();
	}

	@Override
	public int getLayoutId() {
		return R.layout.streamingapp_mainmenu;
	}

	@Override
	protected BundleArrayAdapter createBundleArrayAdapter(final Context context, final int listItemLayoutId, final ArrayList<Bundle> items) {
		// The layout id is passed through but not relied on; MainMenuAdapter.getView picks a
		// layout for each row type.
		return new MainMenuAdapter(context, listItemLayoutId, items);
	}

	@Override
	public void onListItemClick(final AbsListView listView, final View view, final int position, final Bundle item) {
		// The row type was stored on the Bundle by addActiveWidgetsToMenuItems, or by
		// updateMenuItems for the header. Link rows take the web widget path, while widget and
		// event rows select by id or class name.
		final int type = getMenuItemType(item);
		switch (type) {
			case ITEM_TYPE_APP_WIDGET:
			case ITEM_TYPE_STATION_WIDGET: {
				setActiveWidget(item);
			}
			break;

			case ITEM_TYPE_STATION_LINK: {
				setActiveWebWidget(item);
			}
			break;

			case ITEM_TYPE_STATION_EVENT: {
				setActiveWidget(item);
			}
			break;

			default:
				Assert.failUnhandledValue(getTag(), type);
				break;
		}

		// The drawer is closed after every click, including one whose type hit the assert.
		final MainActivity activity = (MainActivity) getActivity();
		activity.closeDrawerMenu();
	}

	private void onActivityCreatedMainList(final Bundle savedInstanceState) {
		// The list is built before the listeners are added, so the first contents do not wait for
		// a WidgetManager callback.
		updateMenuItems();

		final MainActivity activity = (MainActivity) getActivity();
		final WidgetManager widgetManager = activity.getWidgetManager();
		// With no WidgetManager the menu is still built, but it will not follow later widget list
		// or selection changes.
		if (widgetManager != null) {
			widgetManager.addOnWidgetListChangedListener(this);
			widgetManager.addOnWidgetSelectedListener(this);
		}
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MainActivity.ACTION_STATION_UPDATED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationUpdatedReceiver, intentFilter);
	}

	private void onDestroyViewMainList() {
		final MainActivity activity = (MainActivity) getActivity();
		final WidgetManager widgetManager = activity.getWidgetManager();
		if (widgetManager != null) {
			widgetManager.removeOnWidgetSelectedListener(this);
			widgetManager.removeOnWidgetListChangedListener(this);
		}

		if (mStationUpdatedReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationUpdatedReceiver);
		}
	}

	private void onCreateViewMainList(final View view, final Bundle savedInstanceState) {

	}

	private void onSaveInstanceStateMainList(final Bundle savedInstanceState) {

	}

	@Override
	public void onWidgetSelected(final WidgetManager widgetManager, final Bundle widget, final int position) {
		// Only the highlighted row changes; the list items stay as they are.
		updateSelectedWidget();

		// Close the drawer menu.
		final MainActivity activity = (MainActivity) getActivity();
		activity.closeDrawerMenu();
	}

	@Override
	public void onWidgetListChanged(final WidgetManager widgetManager, final ArrayList<Bundle> list) {
		updateMenuItems();
	}

	@Override
	protected int getListItemLayoutId() {
		return 0; // Unused
	}

	private void updateMenuItems() {
		// Rows are ordered as station widgets, then the web-links header, then station links, then
		// app widgets. The station rows and the header appear only when there is a current
		// station. For example, a station with two visible widgets and one visible link, plus
		// three visible app widgets, gives 2 + 1 + 1 + 3 = 7 rows.
		final ArrayList<Bundle> items = new ArrayList<Bundle>();

		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			final Bundle currentStation = activity.getStation();
			if (currentStation != null) {
				final ArrayList<Bundle> stationWidgetList = activity.getStationWidgetList();
				addActiveWidgetsToMenuItems(stationWidgetList, items, ITEM_TYPE_STATION_WIDGET);
				{
					// Add the web links section header.
					final Bundle bundle = new Bundle();
					final String title = getResources().getString(R.string.streaming_stationList_web_links);
					// The header Bundle is built here rather than taken from a widget list; it
					// carries a title, an image resource and the section header row type.
					bundle.putString("Text1", title);
					bundle.putInt(BUNDLE_KEY_INT_VIEW_TYPE, ITEM_TYPE_STATION_BROWSE_OTHERS);

					final Bundle imageBundle = new Bundle();
					imageBundle.putInt("ResId", R.drawable.streamingapp_ic_web);
					bundle.putBundle("Image", imageBundle);

					items.add(bundle);
				}
				final ArrayList<Bundle> otherWidgetList = activity.getOtherWidgetList();
				addActiveWidgetsToMenuItems(otherWidgetList, items, ITEM_TYPE_STATION_LINK);
			}
		}

		// Without an activity, setItems is never called, so the adapter keeps its previous items.
		if (activity == null) {
			return;
		}

		final ArrayList<Bundle> appWidgetList = activity.getAppWidgetList();
		addActiveWidgetsToMenuItems(appWidgetList, items, ITEM_TYPE_APP_WIDGET);

		// Selection is reapplied after the items are replaced, so the highlight matches the
		// WidgetManager's selected widget in the new list.
		setItems(items);
		updateSelectedWidget();
	}

	/**
	 * The user or system selected a widget; make sure we update our selected index if we need to.
	 */
	private void updateSelectedWidget() {
		final MainActivity activity = (MainActivity) getActivity();
		final WidgetManager widgetManager = activity.getWidgetManager();
		if (widgetManager != null) {
			final Bundle selectedItem = widgetManager.getSelectedWidget();
			setSelectedItem(selectedItem);
		}
	}

	/**
	 * Add the widgets that should be displayed to our list of menu items.
	 */
	private void addActiveWidgetsToMenuItems(final ArrayList<Bundle> widgetList, final ArrayList<Bundle> menuItems, final int itemViewType) {
		// The config and current station are read once and used for every widget's display check.
		final Bundle appConfig = ((MainActivity) getActivity()).getAppConfig();
		final Bundle currentStation = ((MainActivity) getActivity()).getStation();

		if (widgetList != null) {
			for (final Bundle widget : widgetList) {
				// Will this widget be displayed?
				if (FragmentUtil.shouldBeDisplayed(FragmentUtil.instantiateFromBundle(getActivity(), widget), appConfig, currentStation, widget)) {
					// Each candidate is instantiated from its Bundle only so FragmentUtil can
					// decide whether it shows for this config and station; widgets that fail the
					// check get no row.
					int viewType = itemViewType;
					if (viewType == ITEM_TYPE_STATION_WIDGET) {
						// A station widget with both a label and a url is shown as an event row.
						if (!TextUtils.isEmpty(widget.getString("Label")) &&
								!TextUtils.isEmpty(widget.getString("Url"))) {
							// For example, a station widget with a non-empty Label and Url becomes
							// type 3 and is drawn with EventWidgetViewHolder; if either is missing
							// it stays type 1. Link and app widget types are never changed.
							viewType = ITEM_TYPE_STATION_EVENT;
						}
					}
					// The type is written into the widget Bundle itself, and that Bundle becomes
					// the row item.
					widget.putInt(BUNDLE_KEY_INT_VIEW_TYPE, viewType);
					menuItems.add(widget);
				}
			}
		}
	}

	/**
	 * Select by class name.
	 */
	private void setActiveWidget(final String widgetClassName) {
		// Selects by class name, or does nothing when there is no WidgetManager.
		final MainActivity activity = (MainActivity) getActivity();
		final WidgetManager widgetManager = activity.getWidgetManager();
		if (widgetManager != null) {
			widgetManager.selectWidgetByClassName(widgetClassName);
		}
	}

	private void setActiveWebWidget(final Bundle bundle) {
		// Steps: send an analytics screen view, copy this link into the web widget's Bundle, then
		// either reload the web page already shown or select the web widget. Because the Bundle is
		// updated first, a newly selected web widget gets this link's label and url.
		final String label = bundle.getString("Label");

		final MainActivity activity = (MainActivity) getActivity();
		GoogleAnalyticsUtil.sendScreenView(activity, label);

		final WidgetManager widgetManager = activity.getWidgetManager();
		updateWebWidgetArgs(widgetManager, bundle);

		// Are we already on a web widget? If so, update the link.
		final String activeTag = activity.getMainWidgetTag();
		// The main widget's tag contains the scrubbed WebViewFragment class name while a web page
		// is shown; in that case the existing fragment reloads instead of being replaced.
		if (activeTag.contains(StringUtil.scrubString(WebViewFragment.class.getName()))) {
			final WebViewFragment fragment = (WebViewFragment) activity.getMainWidget();
			fragment.reloadLink(bundle);

			activity.getSupportActionBar().setTitle(label);
		} else if (widgetManager != null) {
			// set the active widget
			final String widgetId = bundle.getString("Id");
			if (!TextUtils.isEmpty(widgetId)) {
				// The Id takes precedence; the class name is used only when the Id is missing or
				// empty.
				widgetManager.selectWidgetById(widgetId);
			} else {
				final String className = bundle.getString("Class");
				widgetManager.selectWidgetByClassName(className);
			}

			activity.getSupportActionBar().setTitle(bundle.getString("Label"));
		}
	}

	private void setActiveWidget(final Bundle bundle) {
		final MainActivity activity = (MainActivity) getActivity();
		final WidgetManager widgetManager = activity.getWidgetManager();
		if (widgetManager != null) {
			// set the active widget
			final String widgetId = bundle.getString("Id");
			if (!TextUtils.isEmpty(widgetId)) {
				widgetManager.selectWidgetById(widgetId);
			} else {
				final String className = bundle.getString("Class");
				widgetManager.selectWidgetByClassName(className);
			}
		}

		// Send the screen view to analytics
		final int labelResId = bundle.getInt("IntLabel");
		// The label is an int resource id read from "IntLabel"; Bundle.getInt gives 0 when the key
		// is absent.
		GoogleAnalyticsUtil.sendScreenView(getActivity(), labelResId);
	}

	private void updateWebWidgetArgs(final WidgetManager widgetManager, final Bundle bundle) {
		// Only the first web widget in the list receives the link's Label, Url and StrLabel,
		// because the loop stops there; if there is none, nothing changes.
		final ArrayList<Bundle> widgetList = widgetManager.getWidgetList();
		for (final Bundle widgetBundle : widgetList) {
			if (isWebWidget(widgetBundle)) {
				// Make sure the web page fragment label and url are updated
				final String label = bundle.getString("Label");
				widgetBundle.putString("Label", label);
				widgetBundle.putString("Url", bundle.getString("Url"));
				widgetBundle.putString("StrLabel", bundle.getString("Label"));
				break;
			}
		}
	}

	private boolean isWebWidget(final Bundle widgetBundle) {
		// A null entry never counts as a web widget, and the class name must match exactly.
		return (widgetBundle != null) && WebViewFragment.class.getName().equals(widgetBundle.getString("Class"));
	}

	/**
	 * Builds each row from the layout and ViewHolder chosen by the row type stored in the item's
	 * Bundle.
	 */
	public class MainMenuAdapter extends BundleArrayAdapter {

		public MainMenuAdapter(final Context context, final int resId, final ArrayList<Bundle> items) {
			super(context, resId, items);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup list) {
			View view;
			ViewHolder viewHolder;

			final Bundle item = getItem(position);

			// Views are inflated only when nothing is recycled. Station widget and event rows
			// share a layout but use different holders, so they need separate view types to avoid
			// being recycled into each other.
			if (convertView == null) {
				final int type = getItemViewType(position);
				switch (type) {
					case ITEM_TYPE_APP_WIDGET:
						view = getInflater().inflate(R.layout.streamingapp_mainmenu_item_app_widget, list, false);
						viewHolder = new WidgetViewHolder(view);
						break;

					case ITEM_TYPE_STATION_WIDGET:
						view = getInflater().inflate(R.layout.streamingapp_mainmenu_item_station_widget, list, false);
						viewHolder = new WidgetViewHolder(view);
						break;

					case ITEM_TYPE_STATION_LINK:
						view = getInflater().inflate(R.layout.streamingapp_mainmenu_item_station_link, list, false);
						viewHolder = new LinkViewHolder(view);
						break;

					case ITEM_TYPE_STATION_EVENT:
						view = getInflater().inflate(R.layout.streamingapp_mainmenu_item_station_widget, list, false);
						viewHolder = new EventWidgetViewHolder(view);
						break;

					case ITEM_TYPE_STATION_BROWSE_OTHERS:
						view = getInflater().inflate(R.layout.streamingapp_mainmenu_item_other_section, list, false);
						viewHolder = new ListSectionViewHolder(view);
						break;

					default:
						Assert.failUnhandledValue(getTag(), getItemViewType(position));
						view = null;
						viewHolder = null;
						break;
				}

				// Reached only for an unknown type; no row view is returned.
				if (view == null) {
					return null;
				}

				// The holder is stored as the view's tag so a recycled view can find it again in
				// the else branch.
				viewHolder.setOnSelectClickListener(getOnItemClickListener());
				view.setTag(viewHolder);
			} else {
				// View has been created. Use the previous view.
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// Update the row with the item
			viewHolder.update(item);
			// The holder is bound to the current item for both new and recycled views.
			return view;
		}

		@Override
		protected ViewHolder createItemViewHolder(final View view) {
			Assert.fail(TAG); // Unused
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover all five row types, 0 to 4, so recycling keeps rows of different layouts
			// apart.
			return 5;
		}

		@Override
		public int getItemViewType(final int position) {
			final Bundle item = getItem(position);
			return getMenuItemType(item);
		}

		@Override
		public boolean isEnabled(final int position) {
			final int type = getItemViewType(position);
			// Section headers report false so the list treats them as not selectable.
			boolean enabled = true;
			switch (type) {
				case ITEM_TYPE_APP_WIDGET:
				case ITEM_TYPE_STATION_WIDGET:
				case ITEM_TYPE_STATION_LINK:
					enabled = true;
					break;

				case ITEM_TYPE_STATION_BROWSE_OTHERS:
					enabled = false; // Section header
					break;

				default:
					Assert.failUnhandledValue(getTag(), getItemViewType(position));
					break;
			}
			return enabled;
		}
	}

	/**
	 * A Bundle without the key gives 0, which is ITEM_TYPE_APP_WIDGET. A null Bundle gives -1,
	 * which falls to the default case of the callers' switches.
	 */
	private static int getMenuItemType(final Bundle bundle) {
		if (bundle == null) {
			Assert.fail();
			return -1;
		}
		return bundle.getInt(BUNDLE_KEY_INT_VIEW_TYPE);
	}

	private void onCreateViewFavorite(final View view, final Bundle savedInstanceState) {
		// Wraps the station header within the menu view; it is released and cleared in
		// onDestroyViewFavorite.
		mStationViewHolder = new StationViewHolder(view);
		updateFavoriteButtonVisibility();
	}

	private void onActivityCreatedFavorite(final Bundle savedInstanceState) {
		registerFavoriteReceiver();
	}

	private void onDestroyViewFavorite() {
		if (mFavoriteReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
			mFavoriteReceiver = null;
		}

		if (mStationViewHolder != null) {
			mStationViewHolder.release();
			mStationViewHolder = null;
		}
	}

	private void onSaveInstanceStateFavorite(final Bundle savedInstanceState) {

	}

	private void registerFavoriteReceiver() {
		// Start listening for changes.
		mFavoriteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent data) {
				// handle favorite changed.
				if (mStationViewHolder != null) {
					final Bundle station = data.getBundleExtra(FavoriteDatabase.EXTRA_BUNDLE);
					final MainActivity activity = (MainActivity) getActivity();
					final Bundle currentStation = activity.getStation();
					if (StationBundle.equals(station, currentStation)) {
						mStationViewHolder.update(station);
					}
				}
			}
		};

		// Listen to FavoriteStationDatabase changes.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(FavoriteStationDatabase.ACTION_STATION_ADDED);
		filter.addAction(FavoriteStationDatabase.ACTION_STATION_REMOVED);

		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.registerReceiver(mFavoriteReceiver, filter);
	}

	private void updateFavoriteButtonVisibility() {
		final MainActivity activity = (MainActivity) getActivity();
		// Both are checked because this runs from onCreateView as well as from station change
		// broadcasts.
		if ((mStationViewHolder != null) && (activity != null)) {
			final Bundle currentStation = activity.getStation();
			mStationViewHolder.update(currentStation);

			final View view = mStationViewHolder.findViewById(R.id.streaming_stationViewHolder_compoundButton_favorite);
			if (view != null) {
				// For example, a station count of 1 hides the favorite button, and a count of 3
				// shows it.
				int visibility = View.VISIBLE;

				// Only display the favorite button if there's more than one station
				if (activity.getStationCount() <= 1) {
					visibility = View.GONE;
				}

				view.setVisibility(visibility);
			}
		}
	}

	@Override
	public void onAlarmResult(final long resultCode, final boolean enabled) {
		// The result code is ignored; only the enabled flag is used.
		onAlarmEnabledChanged(enabled);
	}

	private void onCreateViewAlarm(final View view, final Bundle savedInstanceState) {
		mAlarmEnabledButton = (SnCompoundImageButton) view.findViewById(R.id.streamingapp_mainMenu_imageToggleButton_alarm);
		if (mAlarmEnabledButton != null) {
			mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final View sender, final boolean checked, final boolean fromUser) {
					// Only changes flagged as coming from the user send ENABLE or DISABLE to
					// AlarmService; the new state comes back through the ENABLED and DISABLED
					// broadcasts.
					if (fromUser) {
						final Intent service = new Intent(getActivity(), AlarmService.class);
						service.setAction((checked) ? AlarmService.ACTION_ENABLE : AlarmService.ACTION_DISABLE);

						getActivity().startService(service);
					}
				}
			});
		}
	}

	private void onActivityCreatedAlarm(final Bundle savedInstanceState) {
		// Handler() binds to the looper of the thread running onActivityCreated, and results are
		// posted there. The receiver is created once, and its listener is attached only between
		// onResume and onPause.
		mAlarmResultReceiver = new AlarmResultReceiver(new Handler());

		mAlarmIntentFilter = new IntentFilter();
		mAlarmIntentFilter.addAction(AlarmService.ACTION_DISABLED);
		mAlarmIntentFilter.addAction(AlarmService.ACTION_ENABLED);
	}

	private void onResumeAlarm() {
		// The listener is attached before the SYNC request is sent, so the reply has somewhere to
		// go.
		mAlarmResultReceiver.setReceiver(this);

		// Ask the alarm if it's enabled
		final Intent service = new Intent(getActivity(), AlarmService.class);
		service.setAction(AlarmService.ACTION_SYNC);
		service.putExtra(AlarmService.EXTRA_RESULT_RECEIVER, mAlarmResultReceiver);

		getActivity().startService(service);

		mLocalBroadcastManager.registerReceiver(mAlarmBroadcastReceiver, mAlarmIntentFilter);
	}

	private void onPauseAlarm() {
		// Detached so that sync results arriving after pause are not delivered to this fragment.
		mAlarmResultReceiver.setReceiver(null);

		mLocalBroadcastManager.unregisterReceiver(mAlarmBroadcastReceiver);
	}

	private void onSaveInstanceStateAlarm(final Bundle savedInstanceState) {

	}

	private void onDestroyViewAlarm() {
		if (mAlarmEnabledButton != null) {
			mAlarmEnabledButton.setOnCheckedChangeListener(null);
			mAlarmEnabledButton = null;
		}
	}

	/**
	 * The alarm turned on or off. Update the relevant UI.
	 */
	private void onAlarmEnabledChanged(final boolean enabled) {
		mAlarmEnabled = enabled;
		// The toggle may be unbound, but the state is still recorded so later visibility updates
		// use it.
		if (mAlarmEnabledButton != null) {
			mAlarmEnabledButton.setChecked(enabled);
		}
		updateAlarmSettingsVisibility();
	}

	private void onCreateViewAlarmSettings(final View view, final Bundle savedInstanceState) {
		mAlarmSettingsButton = view.findViewById(R.id.streamingapp_mainMenu_imageButton_alarm_settings);

		mAlarmSettingsContainer = view.findViewById(R.id.streamingapp_mainMenu_frameLayout_alarm_settings_container);

		mAlarmSettingsFrame = view.findViewById(R.id.streamingapp_mainMenu_view_alarm_settings_frame);

		mActionBar = view.findViewById(R.id.streamingapp_mainMenu_relativeLayout_action_bar);

		if (mAlarmSettingsButton != null) {
			if (savedInstanceState != null) {
				// Restore the visibility of the alarm settings frame.
				final int restoredVisibility = savedInstanceState.getInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, View.GONE);
				// This restored value can be overwritten later by updateAlarmSettingsVisibility,
				// which sets the frame from mAlarmEnabled.
				mAlarmSettingsFrame.setVisibility(restoredVisibility);
			}

			mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Open the alarm settings and close the drawer menu.
					final MainActivity activity = (MainActivity) getActivity();
					// Opens the alarm dialog, then closes the drawer.
					activity.showAlarmFragmentDialog();
					activity.closeDrawerMenu();
				}
			});
		}
		// Applies the current station's playability as soon as the view is built.
		updateActionBarVisibility();
	}

	private void onActivityCreatedAlarmSettings(final Bundle savedInstanceState) {
		// The action bar and alarm settings are updated whenever the current station changes.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.ACTION_STATION_CHANGED);
		// Registered for as long as the view exists, and unregistered in
		// onDestroyViewAlarmSettings.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, filter);
	}

	private void onSaveInstanceStateAlarmSettings(final Bundle savedInstanceState) {
		// Save the visibility of the alarm settings button.
		// With no button bound, GONE is saved.
		final int visibility = (mAlarmSettingsButton != null) ? mAlarmSettingsButton.getVisibility() : View.GONE;
		savedInstanceState.putInt(SAVE_INT_ALARM_SETTINGS_VISIBILITY, visibility);
	}

	private void onDestroyViewAlarmSettings() {
		if (mStationChangeReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
		}
		if (mAlarmSettingsButton != null) {
			mAlarmSettingsButton.setOnClickListener(null);
			mAlarmSettingsButton = null;
		}
		mActionBar = null;
	}

	private void updateActionBarVisibility() {
		final Bundle station = ((MainActivity) getActivity()).getStation();
		// StationBundle.isPlayable decides; when a station is not playable the action bar is
		// hidden with GONE.
		final int visibility = StationBundle.isPlayable(station) ? View.VISIBLE : View.GONE;
		mActionBar.setVisibility(visibility);
	}

	/**
	 * Show the alarm settings container and frame only while the alarm is enabled.
	 */
	private void updateAlarmSettingsVisibility() {
		// A bound settings button is taken to mean the view is built; the container and frame are
		// always shown or hidden together.
		if (mAlarmSettingsButton != null) {
			if (mAlarmEnabled) {
				mAlarmSettingsContainer.setVisibility(View.VISIBLE);
				mAlarmSettingsFrame.setVisibility(View.VISIBLE);
			} else {
				mAlarmSettingsContainer.setVisibility(View.GONE);
				mAlarmSettingsFrame.setVisibility(View.GONE);
			}
		}
	}
}
