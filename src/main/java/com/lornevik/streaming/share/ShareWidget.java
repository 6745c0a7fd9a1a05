/*
 * Shows the installed apps that accept a plain-text ACTION_SEND, minus some ignored packages, and
 * sends the shared item to whichever app the user taps. onCreate reads the share type and item
 * from the arguments. refreshListData runs FetchAppListTask in the background and hands its list
 * to setItems. A click records an analytics event, then picks a link, HTML or plain-text intent by
 * package name and dismisses the parent dialog. getFormattedText fills placeholder tokens in
 * string resources, and caches the app name and store URL in fields on first use.
 */
package com.lornevik.streaming.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.lornevik.streaming.BundleListWidget;
import com.lornevik.streaming.R;
import com.lornevik.streaming.adapter.BundleArrayAdapter;
import com.lornevik.streaming.adapter.ResolveInfoAdapter;
import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.app.GoogleAnalyticsUtil;
import com.lornevik.streaming.app.MainActivity;
import com.lornevik.streaming.app.WidgetDialogFragment;
import com.lornevik.streaming.graphics.ImageBundle;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareWidget extends BundleListWidget
{
	/**
	 * Argument keys read in onCreate: the first must hold a ShareType, the second the shared
	 * item's Bundle.
	 */
	public static final String ARG_ENUM_SHARE_TYPE = "ShareType";
	public static final String ARG_BUNDLE_SHARED_ITEM = "SharedItem";


	/**
	 * Compared as a prefix in launchSharingApp; matching packages receive only a link through
	 * launchShareLinkIntent.
	 */
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * Width passed to ImageBundle.getImageVariantFromWidth when picking an image variant.
	 */
	public static final int FACEBOOK_IMAGE_SIZE = 480;

	// Apps left out of the share list.
	public static final String[] IGNORED_PACKAGES = new String[]{
		"com.dropbox.android",
		"com.google.android.googlequicksearchbox",
		"com.google.android.apps.translate"
	};

	/**
	 * Package-name prefixes; any package starting with one of these is limited to 140 characters
	 * by getMaxMessageLength.
	 */
	public static final String[] TWITTER_PACKAGES = new String[]{
		"com.twitter.",
		"com.handmark.tweetcaster.",
		"com.levelup.touiteur.",
		"com.seesmic.ui.Composer",
		"com.tweetdeck.",
		"com.twidroid.",
		"jp.r246.twicca."
	};

	public static final String[] SMS_PACKAGES = new String[]{"com.android.mms"};

	public static final String[] EMAIL_PACKAGES = new String[]{"com.google.android.gm"};

	/**
	 * Chooses which string resources the launch methods format and which mShareBundle keys fill
	 * their tokens.
	 */
	public enum ShareType
	{
		ALBUM,
		APPLICATION,
		MEDIA_SONG,
		NEWS,
		PODCAST
	}

	private ShareType mShareType;
	private Bundle mShareBundle;

	private FetchAppListTask mFetchAppListTask;

	/**
	 * Both stay null until the first getFormattedText call fills them, and are then reused.
	 */
	private String mAppName;
	private String mAppStoreUrl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mShareType = (ShareType)args.getSerializable(ARG_ENUM_SHARE_TYPE);
		mShareBundle = args.getBundle(ARG_BUNDLE_SHARED_ITEM);
		// With no shared item, the type is forced to APPLICATION, since the APPLICATION paths read
		// no keys from mShareBundle.
		if (mShareBundle == null)
			mShareType = ShareType.APPLICATION;
	}

	@Override
	protected void refreshListData()
	{
		// Each refresh starts a new task; the field keeps only the latest one so onDestroyView can
		// cancel it.
		mFetchAppListTask = new FetchAppListTask();
		mFetchAppListTask.execute();
	}

	@Override
	public void onDestroyView()
	{
		if (mFetchAppListTask != null)
		{
			// Stop the task if still running.
			mFetchAppListTask.cancel(true);
			mFetchAppListTask = null;
		}

		super.onDestroyView();
	}

	@Override
	protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> objects)
	{
		return new ResolveInfoAdapter(context, resource, objects);
	}

	@Override
	public void onListItemClick(AbsListView sender, View listItemView, int position, Bundle item)
	{
		// The ResolveInfo comes from the row view's holder under the same "ResolveInfo" key that
		// doInBackground stored, not from the item parameter.
		ResolveInfo resolveInfo = ((ResolveInfoViewHolder)(listItemView.getTag())).getBundle().getParcelable("ResolveInfo");

		launchSharingApp(resolveInfo);
		// Runs after the target activity has been started.
		dismissDialog();
	}

	private void dismissDialog()
	{
		final Fragment parent = getParentFragment();

		// The instanceof test also rejects null; dismissAllowingStateLoss lets the dialog close
		// even after its state has been saved.
		if (parent != null && parent instanceof WidgetDialogFragment)
		{
			((WidgetDialogFragment)parent).dismissAllowingStateLoss();
		}
	}

	private static String getPackageName(ResolveInfo item)
	{
		return item.activityInfo.applicationInfo.packageName;
	}

	/**
	 * An inner class, so the background work can use getActivity and setItems from the enclosing
	 * fragment.
	 */
	class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>>
	{
		@Override
		protected ArrayList<Bundle> doInBackground(Void... params)
		{
			// Create a share intent to use for querying the activities.
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Now we can get the matching ResolveInfo data for apps.
			final PackageManager packageManager = getActivity().getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT for a
			// text/plain ACTION_SEND.
			final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

			// Sorting by display label happens before filtering, so the list keeps alphabetical
			// order.
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

			// Build the list of sharing apps, excluding ignored ones.
			final ArrayList<Bundle> appStoreList = new ArrayList<Bundle>();

			for (ResolveInfo resolveInfo : resolveInfoList)
			{
				if (!isIgnoredApp(resolveInfo))
				{
					Bundle item = new Bundle();
					item.putParcelable("ResolveInfo", resolveInfo);
					appStoreList.add(item);
				}

				// The check runs after each entry, so a cancel from onDestroyView ends the loop
				// early; AsyncTask then skips onPostExecute for a cancelled task.
				if (isCancelled())
					break;
			}

			return appStoreList;
		}

		@Override
		protected void onPostExecute(ArrayList<Bundle> result)
		{
			// Runs on the UI thread and replaces the list contents with the filtered apps.
			setItems(result);
		}
	}

	/**
	 * Prefix match, so "com.dropbox.android.extra" is ignored as well as "com.dropbox.android".
	 */
	private static boolean isIgnoredApp(ResolveInfo resolveInfo)
	{
		String packageName = getPackageName(resolveInfo);
		for (String ignoredPackage : IGNORED_PACKAGES)
		{
			if (packageName.startsWith(ignoredPackage))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Known packages match by prefix; otherwise ".email." anywhere or a ".email" ending counts, so
	 * "com.android.email" and "com.x.email.app" both return true.
	 */
	private boolean isEmailPackage(String packageName)
	{
		// Check the list of known applications first.
		for (String emailPackage : EMAIL_PACKAGES)
		{
			if (packageName.startsWith(emailPackage))
				return true;
		}

		// Is it the system email package?
		if (packageName.contains(".email.") || packageName.endsWith(".email"))
			return true;

		// Not recognised as an email application.
		return false;
	}

	/**
	 * Requires the host activity to be MainActivity with a current station whose "DisplayName" is
	 * set. String.replace swaps every occurrence of each token. The common tokens are filled
	 * first, then the type-specific ones.
	 */
	private String getFormattedText(int stringResId)
	{
		if (mAppName == null)
			mAppName = ApplicationUtil.getName(getActivity());

		if (mAppStoreUrl == null)
			mAppStoreUrl = ApplicationUtil.getAppStoreWebsiteUrl(getActivity()).toString();

		Bundle station = ((MainActivity)getActivity()).getStation();

		String formattedText = getResources().getString(stringResId)
			.replace("[OS_NAME]", "Android")
			.replace("[APP_NAME]", mAppName)
			.replace("[APP_URL]", mAppStoreUrl)
			.replace("[STATION_NAME]", station.getString("DisplayName"));

		// ALBUM and APPLICATION fill no item tokens. MEDIA_SONG always blanks [ARTIST_NAME].
		// Missing bundle keys become "" through getBundleString.
		switch (mShareType)
		{
			case ALBUM:
			case APPLICATION:
				break;

			case NEWS:
				formattedText = formattedText
					.replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"))
					.replace("[NEWS_URL]", getBundleString(mShareBundle, "LinkUrl"));
				break;

			case PODCAST:
				formattedText = formattedText
					.replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"))
					.replace("[PODCAST_URL]", getBundleString(mShareBundle, "MediaUrl"));
				break;

			case MEDIA_SONG:
				formattedText = formattedText
					.replace("[MEDIA_TITLE]", getBundleString(mShareBundle, "Title"))
					.replace("[ARTIST_NAME]", "");
				break;

			default:
				Assert.failUnhandledValue(getTag(), mShareType);
				break;
		}

		return formattedText;
	}

	private void launchPlainTextIntent(ResolveInfo resolveInfo)
	{
		String shortTextMessage = null;
		String longTextMessage = null;

		switch (mShareType)
		{
			case APPLICATION:
				longTextMessage = getFormattedText(R.string.streaming_share_app_message_text);
				shortTextMessage = getFormattedText(R.string.streaming_share_app_message_text_short);
				break;

			case NEWS:
				longTextMessage = getFormattedText(R.string.streaming_share_news_message_text);
				shortTextMessage = getFormattedText(R.string.streaming_share_news_message_text_short);
				break;

			case PODCAST:
				longTextMessage = getFormattedText(R.string.streaming_share_podcast_message_text);
				shortTextMessage = getFormattedText(R.string.streaming_share_podcast_message_text_short);
				break;

			case MEDIA_SONG:
				longTextMessage = getFormattedText(R.string.streaming_share_media_song_message_text);
				shortTextMessage = getFormattedText(R.string.streaming_share_media_song_message_text_short);
				break;

			case ALBUM:
				longTextMessage = getFormattedText(R.string.streaming_share_album_message_text);
				shortTextMessage = getFormattedText(R.string.streaming_share_album_message_text_short);
				break;

			default:
				Assert.failUnhandledValue(getTag(), mShareType);
		}

		final String packageName = getPackageName(resolveInfo);

		// Falls back step by step until the text fits. For a Twitter package the limit is 140: a
		// 200-character long message with a 120-character short one sends the short one. If the
		// short one were 150 characters, the store URL would be sent, and if that also exceeds
		// 140, the app name.
		int maxMessageLength = getMaxMessageLength(packageName);
		String textMessage;
		if (longTextMessage.length() > maxMessageLength)
		{
			if (shortTextMessage.length() > maxMessageLength)
			{
				// Read fresh here instead of from the mAppStoreUrl cache.
				textMessage = ApplicationUtil.getAppStoreWebsiteUrl(getActivity()).toString();
				if (textMessage.length() > maxMessageLength)
				{
					// Even the URL is too long; fall back to the app name.
					textMessage = ApplicationUtil.getName(getActivity());
				}
			}
			else
			{
				textMessage = shortTextMessage;
			}
		}
		else
		{
			textMessage = longTextMessage;
		}

		final Intent shareIntent = createShareIntent(resolveInfo);

		shareIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
		getActivity().startActivity(shareIntent);
	}

	private void launchHtmlIntent(ResolveInfo resolveInfo)
	{
		String subject = null;
		String htmlMessage = null;

		switch (mShareType)
		{
			case APPLICATION:
				subject = getFormattedText(R.string.streaming_share_app_subject);
				htmlMessage = getFormattedText(R.string.streaming_share_app_message_html);
				break;

			case NEWS:
				subject = getFormattedText(R.string.streaming_share_news_subject);
				htmlMessage = getFormattedText(R.string.streaming_share_news_message_html);
				break;

			case PODCAST:
				subject = getFormattedText(R.string.streaming_share_podcast_subject);
				htmlMessage = getFormattedText(R.string.streaming_share_podcast_message_html);
				break;

			case MEDIA_SONG:
				subject = getFormattedText(R.string.streaming_share_media_song_subject);
				htmlMessage = getFormattedText(R.string.streaming_share_media_song_message_html);
				break;

			case ALBUM:
				subject = getFormattedText(R.string.streaming_share_album_subject);
				htmlMessage = getFormattedText(R.string.streaming_share_album_message_html);
				break;

			default:
				Assert.failUnhandledValue(getTag(), mShareType);
		}

		// createShareIntent sets text/plain; the setType below replaces it with message/rfc822.
		final Intent shareIntent = createShareIntent(resolveInfo);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into styled text for the body; the subject stays a plain
		// string.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage));
		shareIntent.setType("message/rfc822"); // Although HTML, only allow text-based email applications

		getActivity().startActivity(shareIntent);
	}

	/**
	 * Returns null when no image variant exists for FACEBOOK_IMAGE_SIZE or when that variant has
	 * no "Url".
	 */
	private static String getFacebookImageUrl(Bundle mediaBundle)
	{
		String facebookImageUrl = null;
		Bundle imageBundle = ImageBundle.getImageVariantFromWidth(mediaBundle, FACEBOOK_IMAGE_SIZE);
		if (imageBundle != null)
			facebookImageUrl = imageBundle.getString("Url");

		return facebookImageUrl;
	}

	private void launchShareLinkIntent(ResolveInfo resolveInfo)
	{
		final Activity activity = getActivity();
		String linkUrl = null;

		// Only NEWS and PODCAST supply a link of their own. Every other type, and any null or
		// empty link, falls back to the app store URL.
		switch (mShareType)
		{
			case NEWS:
				linkUrl = mShareBundle.getString("LinkUrl");
				break;

			case PODCAST:
				linkUrl = mShareBundle.getString("MediaUrl");
				break;
		}

		if (TextUtils.isEmpty(linkUrl))
			linkUrl = ApplicationUtil.getAppStoreAppUrl(activity);

		final Intent shareIntent = createShareIntent(resolveInfo);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
		activity.startActivity(shareIntent);
	}

	private static Intent createShareIntent(ResolveInfo resolveInfo)
	{
		// Naming the component explicitly sends the intent straight to the tapped activity rather
		// than through a chooser.
		final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

		// Build up our intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Marks this activity so that when the task is reset, it and everything above it are
		// cleared from the task.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.setComponent(componentName);

		return shareIntent;
	}

	/**
	 * Turns a missing key into "", since String.replace would throw on a null replacement.
	 */
	private static String getBundleString(Bundle bundle, String key)
	{
		String value = bundle.getString(key);
		if (value == null)
			value = "";

		return value;
	}

	/**
	 * Returns 140 for Twitter and SMS prefixes and Integer.MAX_VALUE otherwise, so no other app
	 * ever forces a shorter message.
	 */
	private static int getMaxMessageLength(String packageName)
	{
		for (String twitterPackage : TWITTER_PACKAGES)
		{
			if (packageName.startsWith(twitterPackage))
				return 140;
		}

		for (String smsPackage : SMS_PACKAGES)
		{
			if (packageName.startsWith(smsPackage))
				return 140;
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * The analytics event is sent before any launch. Facebook is checked before email, so a
	 * package matching both gets the link intent.
	 */
	private void launchSharingApp(ResolveInfo resolveInfo)
	{
		final String packageName = getPackageName(resolveInfo);

		GoogleAnalyticsUtil.sendSocialSharing(getActivity(), packageName, mShareType.name());

		if (packageName.startsWith(FACEBOOK_PACKAGE))
		{
			// Facebook gets a plain text link.
			launchShareLinkIntent(resolveInfo);
		}
		else if (isEmailPackage(packageName))
		{
			// Only launch HTML sharing intent if using an email application.
			launchHtmlIntent(resolveInfo);
		}
		else
		{
			// Launch a plain text intent for everyone else.
			launchPlainTextIntent(resolveInfo);
		}
	}
}
