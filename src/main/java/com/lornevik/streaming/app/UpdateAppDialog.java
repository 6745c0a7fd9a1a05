package com.lornevik.streaming.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.lornevik.streaming.R;

/**
 * Tells the user this version of the app is no longer supported. It offers to open the app's
 * store page, or to exit.
 */
public class UpdateAppDialog extends DialogFragment {

	private String mUpdateAppUrl;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;

		mUpdateAppUrl = ApplicationUtil.getAppStoreAppUrl(getActivity());

		builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
		builder.setMessage(R.string.streaming_splash_update_app);
		// The update button appears only when a store URL is known.
		if (!TextUtils.isEmpty(mUpdateAppUrl)) {
			builder.setPositiveButton(R.string.streaming_splash_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Open the app's store page to update it.
					Intent appDetails = new Intent(Intent.ACTION_VIEW);
					appDetails.setData(Uri.parse(mUpdateAppUrl));
					appDetails.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(appDetails);
				}
			});
		}
		builder.setNegativeButton(R.string.streaming_splash_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getActivity().finish();
			}
		});
		return builder.create();
	}

	/**
	 * @param context
	 *            the MainActivity holding the app config
	 * @return false if the app's version code is below the config's minimum version code, true
	 *         otherwise (also without a config or a minimum).
	 */
	public static boolean isAppUpToDate(Context context) {
		Bundle appConfig = context instanceof MainActivity ? ((MainActivity) context).getAppConfig() : null;
		if (appConfig == null) {
			return true;
		}

		int minVersionCode = appConfig.getInt(AppConfigBundle.INT_MIN_VERSION_CODE);
		return ApplicationUtil.getVersionCode(context) >= minVersionCode;
	}
}
