package com.lornevik.streamingapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lornevik.streaming.ads.WebViewBanner;
import com.lornevik.streaming.alarm.AlarmSnoozeDialogFragment;
import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.app.FragmentUtil;
import com.lornevik.streaming.app.GoogleAnalyticsUtil;
import com.lornevik.streaming.app.Widget;
import com.lornevik.streaming.app.WidgetDialogFragment;
import com.lornevik.streaming.app.WidgetManager;
import com.lornevik.streaming.app.WidgetPagerWidget;
import com.lornevik.streaming.net.BitmapDownloader;
import com.lornevik.streaming.station.StationBundle;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.viewholder.ViewHolder;
import com.lornevik.streamingapp.feed.NewsPagerFragment;
import com.lornevik.streamingapp.feed.PodcastPagerFragment;
import com.lornevik.streamingapp.firebase.chat.ChattingForumPager;
import com.lornevik.streamingapp.firebase.notification.SnCustomNotificationActivity;
import com.lornevik.streamingapp.firebase.notification.SnNotification;
import com.lornevik.streamingapp.soundcloud.SoundCloudPagerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends com.lornevik.streaming.app.MainActivity {

   /**
    * Saved state key of the main widget tag.
    */
   private static final String SAVE_MAINWIDGET_TAG = "MainWidgetTag";

   /**
    * List of widget datastores available in every station.
    */
   private ArrayList<Bundle> mAppWidgetList;

   /**
    * Station-specific widget datastores.
    */
   private ArrayList<Bundle> mStationFragmentList;

   /**
    * List of additional fragments to show in the widget manager.
    */
   private ArrayList<Bundle> mOtherFragmentList;

   /**
    * Download job to load the image buffer.
    */
   private BitmapDownloader mBitmapDownloader;

   /**
    * Menu item index for the contacts button in the action bar.
    */
   private int mContactMenuItemIdx = -1;

   /**
    * Drawable layer that contains the menu panel.
    */
   private DrawerLayout mDrawerLayout;

   /**
    * Toggles the display of the action bar home icon between "menu" and "back" states.
    */
   private ActionBarDrawerToggle mDrawerToggle;

   /**
    * Main area of the drawer that contains the menu widgets.
    */
   private View mDrawerMenu;

   /**
    * Tag of the fragment that is used as the main widget.
    */
   private String mMainWidgetTag;

   /**
    * Banner view that shows the station ad.
    */
   private WebViewBanner mWebViewBanner;

   @Override
   protected void onCreate(Bundle savedState) {
      super.onCreate(savedState);

      // Hide the default action bar until the app UI has loaded.
      getSupportActionBar().hide();

      // Setup the Android UI so that the main screen resides underneath the action bar, together
      // with the menu drawable.

      setContentView(R.layout.streamingapp_main);
      updateActionBarTitle();
      
      final LayoutInflater inflater = getLayoutInflater();
      // The drawer is inflated without a parent and only becomes visible once it is added to the
      // decor view further down.
      mDrawerLayout = (DrawerLayout) inflater.inflate(R.layout.streamingapp_drawer, null);

      // Configure the menu drawable.
      mDrawerLayout.setDrawerShadow(R.drawable.streamingapp_drawer_shadow, Gravity.START);
      mDrawerMenu = mDrawerLayout.findViewById(R.id.streamingapp_main_drawer_menu);

      // Retrieve the root content view of the Android screen, i.e. the container of the
      // action bar and underlying main display.
      final ViewGroup windowContainer = (ViewGroup) getWindow().getDecorView();
      // The decor view's first child holds the action bar and the main layout. It is detached here
      // because a view with a parent cannot be added to another container, and it is re-added
      // inside the drawer content below.
      final View contentView = windowContainer.getChildAt(0);
      windowContainer.removeView(contentView);
      
      // Insert the Android UI into the drawable so that the action bar is part of the
      // drawer content.
      final ViewGroup content = (ViewGroup) mDrawerLayout.findViewById(R.id.streamingapp_main_content);
      
      final int standardPadding = getStatusBarHeight();
      // The action bar was hidden and nothing has been laid out yet, so its measured height is
      // usually 0 here. getActionBarHeight falls back to the theme size in that case.
      final int actionBarPadding = getActionBarHeight();

      // Add additional padding to the inserted main widget container so that it sits underneath
      // the status bar and the action bar.
      final View widgetContainer = content.findViewById(R.id.streamingapp_main_viewGroup_widgetContainer);
      // The widget container is pushed down by the status bar plus the action bar height, because
      // the moved window content now starts at the top of the screen behind both bars.
      widgetContainer.setPadding(0, standardPadding + actionBarPadding, 0, 0);

      // Index 0 makes the old window content the first child of the drawer content, so children
      // declared in the drawer layout draw over it.
      content.addView(contentView, 0);
      
      // Add the status bar height as padding to the drawer menu.
      mDrawerMenu.setPadding(0, standardPadding, 0, 0);
      

      // Insert the updated Android UI into the visible screen.
      windowContainer.addView(mDrawerLayout);
      
      // Initialize the web view ad banner.
      mWebViewBanner = (WebViewBanner) mDrawerLayout.findViewById(R.id.streamingapp_main_webViewBanner);
      if(mWebViewBanner != null) {
          mWebViewBanner.setAdSize(320, 50);
      }

      // Create the manager object for the action bar drawable layer, and
      // associate it with the drawer layer.
      mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
         @Override
         public void onDrawerClosed(View view) {
            updateActionBarTitle();
         }
         @Override
         public void onDrawerOpened(View drawerView) {
            updateActionBarTitle();
         }
      };
      mDrawerLayout.setDrawerListener(mDrawerToggle);
      
      // No saved state to restore: lock the drawer closed until a playable
      // station has been loaded.
      if(savedState == null){
         // A fresh start keeps the drawer locked closed. Only updateDrawerLockMode unlocks it,
         // once a playable station is selected, and nothing in this class locks it again.
         mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      }
      
      // Restore the main widget tag from the saved state.
      else {
         mMainWidgetTag = savedState.getString(SAVE_MAINWIDGET_TAG);
         // After a restore the splash is hidden at once only if loading already finished;
         // otherwise onAppLoadingFinished hides it later.
         if (isAppLoadingFinished()) {
        	 hideSplash();
         }

         // Restore the station banner and the action bar color.
         refreshStationBanner();
         updateActionBarBackgroundColor();
      }
   }
   
   /**
    * Changes the station.
    */
   @Override
   protected void selectStation(Bundle station) {
      // The station screens are built again for the new station.
      mStationFragmentList = null;
      super.selectStation(station);

      // Unlock the drawer if the station is playable.
      updateDrawerLockMode();

      // Refresh the station banner.
      refreshStationBanner();

      // Update the action bar background color.
      updateActionBarBackgroundColor();
   }

   /**
    * Changes the color of the action bar, based on the primary theme color for the current
    * station.
    */
   private void updateActionBarBackgroundColor() {
      final ActionBar actionBar = getSupportActionBar();
      final Bundle station = getStation();
      if (actionBar == null || station == null) {
         return;
      }

      // Color.WHITE is also -1, so a station whose primary color is opaque white is treated the
      // same as one with no color, and the bar background is left unchanged.
      int backgroundColor = station.getInt("PrimaryColor", -1);
      if (backgroundColor != -1) {
         Drawable drawable = new ColorDrawable(backgroundColor);
         actionBar.setBackgroundDrawable(drawable);
      }
   }

   /**
    * Updates the ad URL for the banner based on the current station.
    */
   private void refreshStationBanner() {
      final Bundle station = getStation();
      if (mWebViewBanner != null) {
         String url = WebViewBanner.getAdBannerUrl(station);
         mWebViewBanner.loadAd(url);
      }
   }

   /**
    * Unlocks the drawer if the current station is playable.
    */
   private void updateDrawerLockMode() {
      Bundle station = getStation();
      // Both the home-as-up indicator and the unlock are applied only for a playable station;
      // otherwise the drawer keeps its current lock mode.
      if (station != null && StationBundle.isPlayable(station)) {
         // It is now safe to show the menu drawer. Additionally, the menu button must be 
         // shown in the action bar to indicate to the user that the drawer can be opened.
         final ActionBar actionBar = getSupportActionBar();
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         
         mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString(SAVE_MAINWIDGET_TAG, mMainWidgetTag);
   }

   @Override
   protected void onPostCreate(Bundle savedState) {
      super.onPostCreate(savedState);
      // Runs after the restored state is applied so the toggle's indicator matches whether the
      // drawer is open.
      mDrawerToggle.syncState();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mDrawerToggle.onConfigurationChanged(newConfig);
   }

   @Override
   public void onDestroy() {
	   // The banner is released and the drawer references are cleared before super.onDestroy. The
	   // drawer helpers check for null, so calls arriving after this do nothing.
	   if (mWebViewBanner != null) {
		   mWebViewBanner.release();
		   mWebViewBanner = null;
	   }
      if (mBitmapDownloader != null) {
         // Cancel any outstanding job that would otherwise
         // be holding up garbage collection.
         mBitmapDownloader.cancel(true);
         mBitmapDownloader = null;
      }
      mDrawerLayout = null;
	  mDrawerMenu = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      boolean handled = false;

      // Back is handled in a fixed order. An open drawer closes first, then a web view goes back
      // in its history, then a pager returns to its previous page. Only if none of these applies
      // does the activity handle it.
      if (isDrawerOpen()) {
         closeDrawerMenu();
         handled = true;
      }

      if (!handled) {
         Widget widget = getMainWidget();
         if (widget instanceof com.lornevik.streaming.WebViewFragment) {
            WebViewFragment fragment = (WebViewFragment)widget;
            if (fragment.goBack()) {
               handled = true;
            }
         }
         else if (widget instanceof WidgetPagerWidget) {
        	 WidgetPagerWidget pager = (WidgetPagerWidget)widget;
        	 int count = pager.getPageCount();
        	 int idx = pager.getSelectedPageIdx();
        	 // The pager steps back only when it has more than one page and is not on the first
        	 // one. On page 0 the key falls through to the default behavior.
        	 if (count > 1 && idx > 0) {
        		 pager.goToPreviousPage();
        		 handled = true;
        	 }
         }
      }

      if (!handled) {
         super.onBackPressed();
      }
   }

   /**
    * Returns the height of the action bar, in pixels.
    */
   public int getActionBarHeight() {
      final ActionBar actionBar = getSupportActionBar();
      // getHeight is 0 while the bar is hidden or not yet laid out. The fallback reads
      // actionBarSize from the theme, and if that attribute does not resolve the result stays 0.
      int result = actionBar.getHeight();
      if (result == 0) {
         TypedValue tv = new TypedValue();
         Resources.Theme theme = getTheme();
         DisplayMetrics metrics = getResources().getDisplayMetrics();
         if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
         }
      }
      return result;
   }

   /**
    * Returns the height of the top status bar, in pixels.
    */
   public int getStatusBarHeight() {
      int result = 0;
      // The status bar height is looked up by name among the platform dimensions. If it is not
      // found the method returns 0 and the content is padded only by the action bar height.
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
         result = getResources().getDimensionPixelSize(resourceId);
      }
      return result;
   }

   @Override
   public void onWidgetSelected(WidgetManager manager, Bundle fragmentUtil, int index) {
      // Transition to the fragment widget.
      super.onWidgetSelected(manager, fragmentUtil, index);
      replaceMainWidget(fragmentUtil);

      // Close the drawable layer container of the menu.
      closeDrawerMenu();

      // Set the title of the action bar appropriately.
      updateActionBarTitle();
   }

   @Override
   protected Class<? extends Widget> getFirstStationWidget(Bundle station) {
      // Retrieve the station identifier for the current station.
      String stationId = "";
      // A missing station or a station without an Id opens the station browser; any Id opens Now
      // Playing.
      if(station != null){
         stationId = station.getString("Id");
      }
      
      // Without a station ID, start with the station browser.
      if(TextUtils.isEmpty(stationId)){
         return StationBrowserWidget.class;
      } else {
         return NowPlayingWidget.class;
      }
   }

   @Override
   public ArrayList<Bundle> getAppWidgetList() {
      // Built once per activity instance. Normalizing fills in the fields that the widget manager
      // reads from each entry.
      if (mAppWidgetList == null) {
         mAppWidgetList = new ArrayList<Bundle>();

         // Add the station browser data.
         Bundle fragmentUtil = new Bundle();
         fragmentUtil.putString("Class", StationBrowserWidget.class.getName());
         fragmentUtil.putInt("IntLabel", R.string.streaming_stationList_label);
         mAppWidgetList.add(fragmentUtil);

         // Add additional menu data such as the web view.
         fragmentUtil = new Bundle();
         fragmentUtil.putString("Class", WebViewFragment.class.getName());
         fragmentUtil.putInt("IntLabel", R.string.streaming_web_label);
         mAppWidgetList.add(fragmentUtil);
         
         for (Bundle fu : mAppWidgetList) {
            FragmentUtil.normalize(this, fu);
         }
      }
      return mAppWidgetList;
   }

   @Override
   public ArrayList<Bundle> getStationWidgetList() {
      String podcastsTag = PodcastPagerFragment.class.getName();
      String newsTag = NewsPagerFragment.class.getName();
      String soundCloudTag = SoundCloudPagerFragment.class.getName();

      // Create a list to contain the station data, if necessary. This list is
      // populated once per station selection.
      if (mStationFragmentList == null) {
         mStationFragmentList = new ArrayList<Bundle>();

         // Insert the "Now Playing" widget at the beginning of the list.
         Bundle fragmentUtil = new Bundle();
         fragmentUtil.putString("Class", NowPlayingWidget.class.getName());
         fragmentUtil.putInt("IntLabel", R.string.streaming_nowPlaying_label);
         fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_listen);
         mStationFragmentList.add(fragmentUtil);
         
            // Add the news browser widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", newsTag);
            fragmentUtil.putInt("IntLabel", R.string.streaming_news_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_news);
            mStationFragmentList.add(fragmentUtil);

            // Add the podcasts browser widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", podcastsTag);
            fragmentUtil.putInt("IntLabel", R.string.streaming_podcasts_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_podcast);
            mStationFragmentList.add(fragmentUtil);

            // Add the program guide widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", ProgramGuideWidget.class.getName());
            // getStation() is dereferenced without a null check here and in the event entry below.
            fragmentUtil.putString("DataUrl", getStation().getString("ProgramUrl"));
            fragmentUtil.putInt("IntLabel", R.string.streaming_programGuide_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_program);
            mStationFragmentList.add(fragmentUtil);

            // Add the favorite program list widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", FavoriteProgramListWidget.class.getName());
            fragmentUtil.putInt("IntLabel", R.string.streaming_favorites_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_favorites);
            mStationFragmentList.add(fragmentUtil);
            
            // Add the sound cloud browser widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", soundCloudTag);
            fragmentUtil.putInt("IntLabel", R.string.streaming_soundcloud_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_podcast);
            mStationFragmentList.add(fragmentUtil);
            
            // Add the chatting forum widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", ChattingForumPager.class.getName());
            fragmentUtil.putInt("IntLabel", R.string.streaming_chattingForum_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_group);
            mStationFragmentList.add(fragmentUtil);
            
            // Add the event browser widget.
            fragmentUtil = new Bundle();
            fragmentUtil.putString("Class", EventWidget.class.getName());
            fragmentUtil.putString("Label", getStation().getString(
        			"EventTitle"));
            fragmentUtil.putString("Url", getStation().getString(
        			"EventUrl"));
            fragmentUtil.putString("StrLabel", getStation().getString(
        			"EventTitle"));
            fragmentUtil.putInt("IntLabel", R.string.streamingapp_event_label);
            fragmentUtil.putInt("IntIcon", R.drawable.streamingapp_ic_event);
            mStationFragmentList.add(fragmentUtil);

         // Normalize the data objects so that all required fields are filled.
         for (Bundle fu : mStationFragmentList) {
            FragmentUtil.normalize(this, fu);
         }
      }

      // Fill in the station-specific feed lists of the pager widgets.
      for(Bundle fu : mStationFragmentList){
         String tag = fu.getString("Class");
         if (podcastsTag.equals(tag)) {
            ArrayList<String> podcasts = getStation().getStringArrayList("Podcasts");
            fu.putStringArrayList("feeds_url", podcasts);
         }
         else if (newsTag.equals(tag)) {
            ArrayList<String> news = getStation().getStringArrayList("NewsCategories");
            fu.putStringArrayList("feeds_url", news);
         }
         else if(soundCloudTag.equals(tag)){
        	 // Getting SoundCloud features
        	 ArrayList<String> features = getStation().getStringArrayList("SoundCloudFeatures");
        	 fu.putStringArrayList("feature_title", features);
         }
      }

      // Return the station-specific list of menu items.
      return mStationFragmentList;
   }

   @Override
   public ArrayList<Bundle> getOtherWidgetList() {
      // Make sure the other fragment list has been allocated before
      // using it.
      if (mOtherFragmentList == null) {
         mOtherFragmentList = new ArrayList<Bundle>();
      }

      Bundle fragmentUtil;

      // Configure the Twitter page from the resources file.
      String twitterTitle = getResources().getString(R.string.streaming_twitter_label);
      fragmentUtil = new Bundle();
      fragmentUtil.putString("Class", TwitterPageWidget.class.getName());
      fragmentUtil.putString("StrLabel", twitterTitle);
      fragmentUtil.putString("Label", twitterTitle);
      fragmentUtil.putString("Url", TwitterPageWidget.createUrl(this));
      FragmentUtil.normalize(this, fragmentUtil);

      // Load the list of links for the station.
      ArrayList<Bundle> links = getStation().getParcelableArrayList("Links");

      // The list is reused across calls, so it is cleared first to avoid piling up links from
      // earlier calls.
      mOtherFragmentList.clear(); //clear previous data before inserting new one
      if (links != null) {
      	Bundle link;
      	for(Iterator<Bundle> i = links.iterator(); i.hasNext();) {
      		link = i.next();
      		// Add fields to make the link compatible with the Web view.
    	    link.putString("Class", WebViewFragment.class.getName());
    	    link.putString("StrLabel", link.getString("Label"));
      	}
         
    	mOtherFragmentList.addAll(links);
      }
      
      // Append the Twitter page after the station links.
      mOtherFragmentList.add(fragmentUtil);
      return mOtherFragmentList;
   }

   @Override
   protected String getAppConfigUrl() {
      // Configure the app-specific parameters.
      return getResources().getString(R.string.streamingapp_appConfigReleaseUrl);
   }

   @Override
   protected void onAppLoadingFinished() {
      super.onAppLoadingFinished();
      hideSplash();
   }
   
   @Override
   protected void onAlarmExecutedIntent() {
	   AlarmSnoozeDialogFragment.showDialog(this, R.layout.streamingapp_alarm_snooze_timer);
   }
   
   @Override
   protected void onTakeScreenshotsIntent(){
	   new PrintScreen(this);
   }

   @Override
   protected void onCustomNotificationIntent(Intent intent) {
	   if(intent != null)	{
			Intent i = null;
			int layoutType = R.layout.streamingapp_notification_push_message;
			
			// If the extra is missing the default is true, so the program-snooze layout is chosen.
			if(intent.getBooleanExtra(SnNotification.EXTRA_BOOL_IS_FAVORITE_PROGRAM, true))
				layoutType = R.layout.streamingapp_programguide_progsnooze;
			
			// Forward the extras and the chosen layout to the notification activity.
			i = new Intent(this, SnCustomNotificationActivity.class);
			Bundle b= intent.getExtras();
			b.putInt(SnCustomNotificationActivity.EXTRA_INT_LAYOUT, layoutType);
			i.putExtras(b);
			startActivity(i);
	     }
   }
   @Override
   protected void onTwitterAlertIntent() {
      // Set the currently selected widget to be the Twitter feed.
      WidgetManager manager = getWidgetManager();
      manager.selectWidgetByClassName(TwitterPageWidget.class.getName());

      // Close the menu drawable so the Twitter feed is visible.
      closeDrawerMenu();
   }

   @Override
   protected void startProgramReminderService(String timezone) {
      Intent serviceIntent = new Intent(this, ProgramGuideReminder.class);
      serviceIntent.putExtra(ProgramGuideReminder.EXTRA_STRING_TIMEZONE, timezone);
      startService(serviceIntent);
   }
   
   /**
    * Returns true if the menu drawer is open, or false otherwise.
    */
   public boolean isDrawerOpen() {
      return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerMenu);
   }

   /**
    * Closes the menu drawer layer.
    */
   public void closeDrawerMenu() {
      if(mDrawerLayout != null && mDrawerMenu != null){
         mDrawerLayout.closeDrawer(mDrawerMenu);
      }
   }

   /**
    * Opens the menu drawer layer.
    */
   public void openDrawerMenu() {
	   if(mDrawerLayout != null && mDrawerMenu != null){
		   mDrawerLayout.openDrawer(mDrawerMenu);
	   }
   }

   /**
    * Toggles the visibility of the drawable menu.
    */
   public void toggleMenuVisibility() {
      if (isDrawerOpen()) {
         closeDrawerMenu();
      }
      else {
         openDrawerMenu();
      }
   }

   /**
    * Returns the tag of the fragment that is used as the main widget.
    */
   public String getMainWidgetTag() {
      return mMainWidgetTag;
   }

   /**
    * Returns the widget currently shown as the main widget.
    */
   public Widget getMainWidget() {
      return (Widget)getSupportFragmentManager().findFragmentByTag(mMainWidgetTag);
   }

   private void hideSplash() {
      // Hide the splash screen UI.
      View splash = findViewById(R.id.streamingapp_splash);
      if (splash != null) {
         splash.setVisibility(View.GONE);
      }

      // Reveal the main application UI.
      if (mDrawerLayout != null) {
         mDrawerLayout.setVisibility(View.VISIBLE);
      }

      // Show the action bar.
      ActionBar actionBar = getSupportActionBar();
      actionBar.show();

      // Update the action bar title.
      updateActionBarTitle();

      // Update the drawer lock mode safely.
      updateDrawerLockMode();
   }

   @Override
   public void onResume() {
       super.onResume();
   }

   @Override
   public void onPause() {
       super.onPause();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Add the share button to the left of everything else.
      MenuItem item = menu.add(0, R.id.streamingapp_actionBar_item_share, 0, R.string.streaming_share_label);
      item.setIcon(R.drawable.streamingapp_ic_share);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_share);
      setActionClickListener(item);

      // Add the remaining buttons to the overflow menu.
      item = menu.add(0, R.id.streamingapp_actionBar_item_alarm, 1, R.string.streaming_alarm_label);
      item.setIcon(R.drawable.streamingapp_ic_alarm_light);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_alarm);
      setActionClickListener(item);

      // This must equal the position of the contact item among the menu items. Orders 0 to 5 make
      // it position 2, so reordering or inserting items requires updating this index.
      mContactMenuItemIdx = 2;
      item = menu.add(0, R.id.streamingapp_actionBar_item_contact, 2, R.string.streaming_contacts_label);
      item.setIcon(R.drawable.streamingapp_ic_contact_light);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_contact);
      setActionClickListener(item);
      // onPrepareOptionsMenu shows it only when the station has a non-empty ContactLinks list.
      item.setVisible(false); // Do not show before updating the menu options.

      item = menu.add(0, R.id.streamingapp_actionBar_item_about, 3, R.string.streaming_about_label);
      item.setIcon(R.drawable.streamingapp_ic_about_light);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_about);
      setActionClickListener(item);

      item = menu.add(0, R.id.streamingapp_actionBar_item_settings, 4, R.string.streaming_settings_label);
      item.setIcon(R.drawable.streamingapp_ic_settings_light);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_settings);
      setActionClickListener(item);

      item = menu.add(0, R.id.streamingapp_actionBar_item_support, 5, R.string.streaming_support_label);
      item.setIcon(R.drawable.streamingapp_ic_support_light);
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      MenuItemCompat.setActionView(item, R.layout.streamingapp_action_support);
      setActionClickListener(item);
      return true;
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
	   updateContactMenuItem(menu);
	   return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Pass the event to ActionBarDrawerToggle, if it is allowed to show the drawer.
      if (mDrawerLayout.getDrawerLockMode(mDrawerMenu) == DrawerLayout.LOCK_MODE_UNLOCKED) {
         if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
         }
      }

      // Otherwise, handle the normal menu click events.
      onActionBarMenuItemClicked(item.getItemId());

      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onMenuOpened(int featureId, Menu menu) {
      // Show the icons for the overflow menu items.
      if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
         try {
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
         }
         catch (Exception e) {
         }
      }
      return super.onMenuOpened(featureId, menu);
   }
   
   @Override
   public void playStationFromUi() {
		// Nothing to play without a current station.
      	if (getStation() == null) {
      		return;
      	}

      	playStation();	
   }
   
   /**
    * Updates the visibility of the 'Contact' item in the menu, if the current station contains
    * metadata for the contact feature. Also tints the menu icons with the station's primary
    * color.
    */
   private void updateContactMenuItem(Menu menu) {
	   if (menu == null || !menu.hasVisibleItems()) {
		   return;
	   }

	   // getItem takes a position, not an id; this relies on onCreateOptionsMenu having run and
	   // set the index.
	   MenuItem contactItem = menu.getItem(mContactMenuItemIdx);
	   Bundle station = getStation();
	   if (station != null) {
           ArrayList<Bundle> links = station.getParcelableArrayList("ContactLinks");
		   boolean visible = (links != null && !links.isEmpty());
		   contactItem.setVisible(visible);

           int primaryColor = station.getInt(
               "PrimaryColor", Color.WHITE);
		   // White or no primary color (both are -1) leaves the icons untinted. Otherwise every
		   // icon is tinted, including hidden ones.
		   if (primaryColor != Color.WHITE) {
			   int itemCount = menu.size();
			   for (int i = 0; i < itemCount; i++) {
				   MenuItem item = menu.getItem(i);
				   updateMenuItemIconColor(item, primaryColor);
			   }
		   }
	   }
   }

   /**
    * Updates the title of the drawable action bar. This text appears at the top-
    * left of the screen.
    */
   private void updateActionBarTitle() {
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar == null) {
         return;
      }

      // Update the title of the action bar based on the widget that is
      // currently selected.
      if (!isDrawerOpen()) {
         Bundle widget = getWidgetManager().getSelectedWidget();
         if (widget != null) {
            // A string label wins over a resource label. A resource id of 0 means no label, so the
            // code falls through to the station name.
            String title = widget.getString("StrLabel");
            if (title != null) {
               actionBar.setTitle(title);
               return;
            }
            int labelResId = widget.getInt("IntLabel");
            if (labelResId != 0) {
               actionBar.setTitle(labelResId);
               return;
            }
         }
      }

      // When the menu drawable is visible, or there is no widget label,
      // use the station display name.
      Bundle station = getStation();
      if (station != null) {
         String title = station.getString("DisplayName");
         if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
            return;
         }
      }

      // If no station appears to be selected, use the application name as a
      // fallback for the title.
      actionBar.setTitle(getApplicationInfo().labelRes);
   }

   /**
    * Transitions to the fragment widget defined by the data object.
    * The widget replaces the current fragment.
    */
   private void replaceMainWidget(Bundle fragmentUtil) {
      // Committing a transaction while the activity is finishing is pointless, so the request is
      // dropped.
      if (isFinishing()) {
         return;
      }

      // Instantiate the fragment using the FragmentUtil data object.
      Fragment fragment = FragmentUtil.instantiateFromBundle(this, fragmentUtil);
      if (fragment == null) {
         Assert.fail();
         return;
      }

      // Use the unique ID of the fragment as the main widget tag.
      mMainWidgetTag = fragmentUtil.getString("Id");
      Assert.assertNotNull(mMainWidgetTag);

      // Replace the fragment in the main widget container.
      FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
      trans.replace(R.id.streamingapp_main_viewGroup_widgetContainer, fragment, mMainWidgetTag);
      // Allowing state loss avoids an exception when this runs after the state was saved. In that
      // case the replacement may not survive a restore.
      trans.commitAllowingStateLoss();
   }

   /**
    * Associates a click handler with the specified menu item. Used to show dialog
    * fragments.
    */
   private void setActionClickListener(MenuItem item) {
      View action = MenuItemCompat.getActionView(item);
      ActionBarItemViewHolder holder = new ActionBarItemViewHolder(action);
      final int id = item.getItemId();

      holder.update(null);
      holder.setOnSelectClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onActionBarMenuItemClicked(id);
         }
      });

      // Update the text color of the item to the foreground color.
      int textColor = getResources().getColor(R.color.streamingapp_selector_foreground_light);
      // The title is wrapped in a span so the overflow text uses the app's foreground color
      // instead of the theme default.
      SpannableString title = new SpannableString(item.getTitle().toString());
      title.setSpan(new ForegroundColorSpan(textColor), 0, title.length(), 0);
      item.setTitle(title);
   }

   /**
    * Updates the icon color for the specified menu item.
    */
   private void updateMenuItemIconColor(MenuItem item, int color) {
      // With the same color as multiplier and additive term, each channel becomes src * c / 255 +
      // c, capped at 255. For example, a channel value of 64 and a source pixel of 200 give 200 *
      // 64 / 255 + 64, which is about 114.
      ColorFilter filter = new LightingColorFilter(color, color);
      Drawable icon = item.getIcon();
      icon.setColorFilter(filter);
   }

   /**
    * Called when an item from the action bar is clicked.
    */
   private void onActionBarMenuItemClicked(int id) {
      if (id == R.id.streamingapp_actionBar_item_about) {
         showAboutFragmentDialog();
      } else if (id == R.id.streamingapp_actionBar_item_alarm) {
         showAlarmFragmentDialog();
      } else if (id == R.id.streamingapp_actionBar_item_contact) {
         showContactsFragmentDialog();
      } else if (id == R.id.streamingapp_actionBar_item_share) {
         showShareActivitiesDialog();
      } else if (id == R.id.streamingapp_actionBar_item_settings) {
         showSettingsFragmentDialog();
      } else if (id == R.id.streamingapp_actionBar_item_support) {
         showSupportFragmentDialog();
      }
   };

   /**
    * Called when the about menu item is clicked.
    */
   private void showAboutFragmentDialog() {
      Bundle fu = new Bundle();
      fu.putString("Class", AboutFragment.class.getName());
      fu.putInt("IntLabel", R.string.streaming_about_label);
      showDialog(fu, "AboutDialog", R.string.streaming_about_label, R.drawable.streamingapp_ic_about_light);
      GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_about_label);
   }

   /**
    * Called when the alarm menu item is clicked.
    */
   void showAlarmFragmentDialog() {
	   Bundle fu = new Bundle();
	   fu.putString("Class", AlarmFragment.class.getName());
	   fu.putInt("IntLabel", R.string.streaming_alarm_label);
	   showDialog(fu, "AlarmDialog", R.string.streaming_alarm_label, R.drawable.streamingapp_ic_alarm_light);
	   GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_alarm_label);
   }

   /**
    * Called when the contacts menu item is clicked.
    */
   private void showContactsFragmentDialog() {
	   Bundle fu = new Bundle();
	   fu.putString("Class", ContactListWidget.class.getName());
	   fu.putInt("IntLabel", R.string.streaming_contacts_label);
	   showDialog(fu, "ContactsDialog", R.string.streaming_contacts_label, R.drawable.streamingapp_ic_contact_light);
	   GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_contacts_label);
   }
   
   /**
    * Called when the share menu item is clicked.
    */
   private void showShareActivitiesDialog() {
      Bundle bundle = ShareWidget.createShareAppBundle();
	  showDialog(bundle, "ShareDialog", R.string.streaming_share_label, R.drawable.streamingapp_ic_share_light);
      GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_share_label);
   }
   
   /**
    * Called when the support menu item is clicked.
    */
   private void showSupportFragmentDialog() {
	   Bundle fu = new Bundle();
	   fu.putString("Class", SupportFragment.class.getName());
	   fu.putInt("IntLabel", R.string.streaming_support_label);
	   showDialog(fu, "SupportDialog", R.string.streaming_support_label, R.drawable.streamingapp_ic_support_light);
	   GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_support_label);
   }

   /**
    * Called when the Settings icon in the action bar is clicked.
    */
   private void showSettingsFragmentDialog() {
      Bundle fu = new Bundle();
      fu.putString("Class", SettingsFragment.class.getName());
      fu.putInt("IntLabel", R.string.streaming_settings_label);
	  showDialog(fu, "SettingsDialog", R.string.streaming_settings_label, R.drawable.streamingapp_ic_settings_light);
      GoogleAnalyticsUtil.sendScreenView(this, R.string.streaming_settings_label);
   }

   /**
    * Shows a dialog fragment that contains the view described by the bundle.
    * @param bundle Fragment utility object whose 'Class' field is the name of
    *               a fragment class.
    * @param tag Tag of the dialog and also the backstack state.
    * @param titleId ID of the string that identifies dialog title.
    * @param titleIcon ID of the drawable shown next to the dialog title.
    */
   public void showDialog(Bundle bundle, String tag, int titleId, int titleIcon) {
      // Without a current station no dialog is shown, so these menu items do nothing until a
      // station is loaded.
      if (getStation() == null) {
         return;
      }

      // Create the arguments bundle that specifies the parameters of the dialog to be shown.
      int titleColor = getStation().getInt("PrimaryColor");
      int theme = ApplicationUtil.getTheme(this);
      Bundle dialog = new Bundle();
      dialog.putInt("Style", DialogFragment.STYLE_NO_TITLE);
      dialog.putInt("TitleRes", titleId);
      dialog.putInt("TitleColor", titleColor);
      dialog.putInt("TitleIcon", titleIcon);
      dialog.putInt("Theme", theme);
      dialog.putBundle("FragmentUtil", bundle);

      // Instantiate the DialogFragment and set the content to be the view contained in the
      // specified bundle.
      WidgetDialogFragment newFragment = new WidgetDialogFragment();
      newFragment.setArguments(dialog);

      // Show the desired dialog.
      if (titleId == Integer.MIN_VALUE) {
         newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
      }
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // The transaction is added to the back stack under the dialog's tag, so Back pops the dialog
      // like any other back-stack entry.
      transaction.addToBackStack(tag);
      newFragment.show(transaction, tag);
   }

   /**
    * ViewHolder that binds the action bar item views to the app-specific
    * ViewHolder and its layout.
    */
   private class ActionBarItemViewHolder extends ViewHolder {
      /**
       * Constructs an "ActionBarItemViewHolder" object to be associated with the
       * underlying View.
       */
      public ActionBarItemViewHolder(View playerView) {
         super(playerView);
      }

      /** 
       * No nested widgets are used by action bar items.
       */
      @Override
      protected void addNestedWidgets(View view) {}

      /** 
       * Links the select button of the action view to the ViewHolder.
       */
      @Override
      protected void addViewUpdaters(){
         // Clicks on this button in each action view are forwarded to the listener set in
         // setActionClickListener.
         setSelectButtonId(R.id.streaming_actionBar_button_select);
      }
   }
}
