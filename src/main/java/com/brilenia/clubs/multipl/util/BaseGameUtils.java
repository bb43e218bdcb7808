package com.brilenia.clubs.multipl.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.brilenia.clubs.log.LocalLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers of the Play Games sign-in flows.
 */
public class BaseGameUtils {

	private static final LocalLog log = new LocalLog(BaseGameUtils.class);

	/**
	 * Resolves a connection failure: starts its resolution when it has one, else shows the error.
	 * @return true when a resolution was started
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {
		log.debug("[resolveConnectionFailure] INIT with result: " + result);
		try {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(activity, requestCode);
					return true;
				} catch (IntentSender.SendIntentException e) {
					// the intent was canceled before it was sent: try connecting again
					client.connect();
					return false;
				}
			}
			makeSimpleDialog(activity, fallbackErrorMessage).show();
			return false;
		} finally {
			log.debug("[resolveConnectionFailure] END");
		}
	}

	/**
	 * Shows the error of a sign-in activity that did not end well.
	 */
	public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
		log.debug("[showActivityResultError] requestCode: " + requestCode + " actResp: " + actResp);
		makeSimpleDialog(activity, activity.getString(errorDescription)).show();
	}

	/**
	 * @return false when one of the given string resources is not set
	 */
	public static boolean verifySampleSetup(Activity activity, int... resIds) {
		for (int resId : resIds) {
			String value = activity.getString(resId);
			if (value == null || value.trim().isEmpty()) {
				log.error("[verifySampleSetup] resource not set: " + activity.getResources().getResourceEntryName(resId));
				return false;
			}
		}
		return true;
	}

	public static Dialog makeSimpleDialog(Activity activity, String text) {
		return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * @return the name of the device's first Google account (the coins id), or null when there is none
	 */
	public static String getPrincipalAccount(Activity activity, LocalLog log) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		String name = accounts.length > 0 ? accounts[0].name : null;
		log.debug("[getPrincipalAccount] account: " + name);
		return name;
	}
}
