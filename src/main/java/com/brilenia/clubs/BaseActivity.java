/*
 * Base Activity for the game's screens that combines Google Play Games sign-in and invitations,
 * banner, native and interstitial ads, a start-up countdown, the shop and rules popups, and stored
 * sound settings. onCreate reads preferences, fills skuList, runs the subclass hook onCrateInit
 * and builds the Google API client. Billing code is expected to call startApp with an Inventory,
 * which decides dontShowAds and builds the popups. startOnAdLoad then waits for the banner result
 * or a countdown and calls the subclass start() once. Nothing here assigns mBillUtil, yet onStart,
 * onConnected, onConnectionFailed and onActivityResult dereference it, so it must be set before
 * they run.
 */
package com.brilenia.clubs;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.images.ImageManager.OnImageLoadedListener;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.multipl.util.BaseGameUtils;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;
import com.brilenia.clubs.util.bill.util.Inventory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply three hooks: onCrateInit runs inside onCreate before super.onCreate and before
 * the client exists, onCreateStart runs from startApp, and start runs when the ad wait in
 * startOnAdLoad ends.
 */
public abstract class BaseActivity extends Activity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		OnInvitationReceivedListener, OnClickListener {

	private static final LocalLog log = new LocalLog(BaseActivity.class);

	/** Request codes we use when invoking an external activity */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Preference key. signInGoogleApiCl stores true and signOutGoogleApiCl stores false; onStart
	 * reads it with default false to decide whether to connect without asking.
	 */
	public static final String CONNECT_AUTOMATIC_G_PLUS = "com.brilenia.clubs.ConnectAutoGPlus";
	/**
	 * Preference key holding the epoch millis at which onStart last opened the sign-in popup;
	 * onStart reopens it only after more than 12 whole hours.
	 */
	public static final String TIME_MILLIS_OPENED_POPUP_SINGIN = "com.brilenia.clubs.TimeMillisOpenedSigninPopup";

	// Are we currently resolving a connection failure?
	private boolean popUpLoginOpenedBefore = false;
	/**
	 * Set from the result of BaseGameUtils.resolveConnectionFailure and cleared when the
	 * RC_SIGN_IN result arrives; while true, onConnectionFailed ignores further failures.
	 */
	private boolean mResolvingConnectionFailure = false;

	// Has the user clicked the sign-in button?
	public boolean mSignInClicked = false;

	// Automatically start the sign-in flow when the Activity starts
	private boolean mAutoStartSignInFlow = true;

	private boolean mAutoOpenLoginPopup = true;

	// Google Play Services
	protected GoogleApiClient mGoogleApiClient;

	/**
	 * We need test device id key in encript format so to dont send app to be
	 * verify while testing. If we verify using big scren with resulution mdhi
	 * then on real device we have to verify actual key MD5
	 */
	// not sure this is working
	private static final String MD5_TEST_DEVICE_ID = "258D27B9E4D2F67B726C8E3898569F2D";
	/**
	 * These ids and the literal in startAdBanner are passed to addTestDevice, so requests from
	 * those devices are marked as test requests.
	 */
	private static final String MY_LG_TEST_DEVICE_ID = "BDD3AEB1D350877D745115113545D2B6";
	// tested gallaxy s3
	private static final String MY_SAMSUNG_S_3_TEST_DEVICE_ID = "3B81589ADFDC566F55F02276367B7496";

	/** Request codes for 'play single player game activity' */
	public static final int ACTIVITY_REQUEST_SINGLE_PLAYER_ID = 10;
	/**
	 * ACTIVITY_REQUEST_ID moves through these values: 10 or 20 means a single or multiplayer game
	 * waits for the interstitial to close, 30 means a game was opened, and doOnInterstitialClose
	 * turns 30 back into 0.
	 */
	public static final int ACTIVITY_REQUEST_MULTI_PLAYER_ID = 20;
	public static final int ACTIVITY_PLAY_GAME_WAS_OPENED_ID = 30;

	/**
	 * Request code handed to ActivityCompat.requestPermissions in checkAndRequestPermissions.
	 */
	private static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

	/**
	 * Used by pickUserAccount and tested first in onActivityResult, before billing or sign-in
	 * results.
	 */
	private static int REQUEST_CODE_PICK_ACCOUNT = 200001;

	/** interstital adds */
	// Messure starting time
	private Handler handler;
	/**
	 * Built once by countAndStart and reused on later countdowns; the banner listener removes it
	 * from the handler to cancel a pending tick.
	 */
	private Runnable startingRunable;
	private TextView loadingCountText;
	/**
	 * Keeps start() from running twice: whichever of the countdown or the banner callback finishes
	 * first sets it; startApp and startOnAdLoadOnResume reset it.
	 */
	private boolean started = false;
	/**
	 * The countdown shows 7, and countAndStart decrements before each 1000 ms post, so the ticks
	 * show 6, 5, 4, 3, 2, 1, 0 and start() runs about 7 seconds after startOnAdLoad.
	 */
	private final static int LOADING_COUNT_INIT = 7;
	private int loadingCount = LOADING_COUNT_INIT;
	private final static int NO_NETWORK_LOAD_TIME_ELAPSE = 1000;
	private final static int AD_LOAD_TIME_ELAPSE = 1000;
	/**
	 * Delay in ms between countdown ticks; startOnAdLoad sets it to AD_LOAD_TIME_ELAPSE before
	 * counting.
	 */
	private int timeElapse = AD_LOAD_TIME_ELAPSE;
	protected boolean isTest = false;

	/**
	 * These views are null on layouts that lack them, which is why every use checks for null.
	 */
	ImageView sigInBtnSmall;
	ImageView singOutBtnSmall;
	ImageView leader_boards;
	boolean exitingFromGame = false;
	/**
	 * Set true when an interstitial is shown or when ads are disabled; onCreate clears it for the
	 * single-player screen.
	 */
	boolean interstitialAdWasOpened = false;
	/**
	 * Starts true so the first startOnAdLoad shows the countdown; that call sets it false, and
	 * later calls go straight to start() without waiting for an ad.
	 */
	boolean gamePlayedOrFirstTime = true;
	/**
	 * While true, openAdInterstitial shows no ad and continues the flow at once.
	 */
	boolean playing = false;
	/**
	 * Equals what datesMinutesDiff returns for a null date, so the first interstitial is allowed
	 * without waiting.
	 */
	private final static int ADDS_NOT_OPENED_YET_TIME_DIFF = -1;
	/**
	 * Compared with whole minutes: an ad shown 4 min 59 s ago gives 4 and is skipped, one shown 5
	 * min 0 s ago gives 5 and is allowed.
	 */
	private final static int MIN_TIME_BETWEEN_ADDS = 5;// minutes

	/**
	 * in app purchases and shoping cart
	 */
	public ActivityInappBillUtil mBillUtil;
	/**
	 * Stays null when the layout has no shoping_cart_icon; showShopMenu and closeShopMenu return
	 * early in that case.
	 */
	private PopupWindow shopPopupWindow;
	PopupWindow rulesPopupWindow;
	/**
	 * Set by startApp and doOpenShopCart; openShopCart asks billing to initialise again while it
	 * is null.
	 */
	public Inventory inventory;
	private RelativeLayout shopingCart;
	private View layoutShop;
	private View layoutRules;
	/**
	 * onCreate adds four product keys in this order, and executeOpenShopCart renders one shop row
	 * per key in the same order.
	 */
	public ArrayList<String> skuList = new ArrayList<String>();

	/** Request codes we use when invoking an external activity */
	public int ACTIVITY_REQUEST_ID = 0;

	/**
	 * Null until the first interstitial is shown; both open methods measure the 5-minute gap from
	 * it.
	 */
	public Date interstitialOpenedAt = null;

	/**
	 * Computed in startApp by verifyNoAdsPurcased; when true, banner, native and interstitial
	 * loads are skipped and startOnAdLoad calls start() without a countdown.
	 */
	public boolean dontShowAds = false;

	/**
	 * sounds and music
	 */
	public boolean musicOn = true;
	/**
	 * Defaults used when the preference file has no stored volume.
	 */
	public float musicVolumeVal = 50;
	public boolean soundsOn = true;
	public float soundsVolumeVal = 50;

	// ANALYTIC
	public static enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	/**
	 * Lazily filled by getTracker, one Tracker per name.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	// end of ANALYTICS

	public boolean shopOpened = false;
	boolean rulesOpened = false;
	/**
	 * Starts true and is not changed in this class; while it stays true, onStart never connects
	 * without asking.
	 */
	public boolean isFirstTimeSettings = true;
	/**
	 * Refreshed from preferences in each onStart of a screen other than the single-player one.
	 */
	public boolean connectGPlusAuto = false;

	/**
	 * Order matters: preferences and skuList are ready before the subclass hook, the hook runs
	 * before super.onCreate, and the client is built afterwards. Any Throwable is logged and
	 * swallowed, so a failure leaves later fields such as mGoogleApiClient or the button
	 * references unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.debug("[onCreate] " + "INIT");

		try {

			// ANALYTICS OBTAIN THE FIREBASE ANALYTICS INSTANCE
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			// Asks for every listed permission not yet granted; the dialog result is not awaited
			// and creation continues.
			checkAndRequestPermissions();

			// START initializing shared prefferences
			SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			// Missing keys keep the defaults: true for the switches and the field values for the
			// volumes.
			if (settings != null) {
				// populate settings
				musicOn = settings.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", true);
				musicVolumeVal = settings.getFloat("com.brilenia.clubs.MUSIC.VOL.PREFERENCE", musicVolumeVal);
				soundsOn = settings.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", true);
				soundsVolumeVal = settings.getFloat("com.brilenia.clubs.SOUNDS.VOL.PREFERENCE", soundsVolumeVal);
			}

			// END initializing shared prefferences

			skuList.add(getString(R.string.prod_coins_low_key));
			skuList.add(getString(R.string.prod_coins_medium_key));
			skuList.add(getString(R.string.prod_coins_high_key));
			skuList.add(getString(R.string.prod_no_ads_in_game_key));

			// The subclass hook runs here, before mGoogleApiClient exists, so it cannot use the
			// client; findViewById below finds the sign-in buttons only if this hook has set the
			// content view.
			onCrateInit(savedInstanceState);

			super.onCreate(savedInstanceState);

			// Create the Google Api Client with access to the Play Games services
			buildGoogleClient();

			// On the single-player screen the ad flags are cleared, and sign-in starts only when
			// the intent extra "gameConectedFlag" is "Y". The extra must be present:
			// getStringExtra returns null otherwise, equals then throws, and the catch below logs
			// it, skipping the button wiring.
			if (this instanceof SinglePlGameActivity) {
				// trigered on return back to main here
				interstitialAdWasOpened = false;
				playing = false;
				started = false;

				if (this.getIntent().getStringExtra("gameConectedFlag").equals("Y")) {
					// connect only if 1 player
					signInGoogleApiCl();
				}
			}

			// here we can setup click listeners
			// and other initialization logic

			sigInBtnSmall = ((ImageView) findViewById(R.id.button_sign_in_small));
			singOutBtnSmall = ((ImageView) findViewById(R.id.button_sign_out_small));
			leader_boards = ((ImageView) findViewById(R.id.leader_boards));

			// Both buttons route to this class's onClick, which dispatches on the view id.
			if (sigInBtnSmall != null) {
				sigInBtnSmall.setOnClickListener(this);
			}
			if (singOutBtnSmall != null) {
				singOutBtnSmall.setOnClickListener(this);
			}

		} catch (Throwable e) {
			log.error("[onCreate] ", e);
		} finally {
			log.debug("[onCreate] " + "END");
		}
	}

	/**
	 * Subclass setup, called in onCreate before super.onCreate and before the Google API client is
	 * built.
	 */
	protected abstract void onCrateInit(Bundle savedInstanceState);

	/**
	 * Called by startApp after inventory and dontShowAds are set and before the popups are built.
	 */
	protected abstract void onCreateStart();

	/**
	 * Runs the screen once the ad wait ends; the started flag keeps the countdown and the banner
	 * callbacks from calling it twice.
	 */
	protected abstract void start();

	/**
	 * Stores the inventory, which may be null, decides dontShowAds, resets the ad flags and runs
	 * onCreateStart. The shop popup is built only when the layout has the cart icon, but the rules
	 * popup is always built, so rules_popup must contain ko_image and msgText.
	 */
	public void startApp(Inventory inventory) {
		log.debug("[startApp] " + "INIT");

		try {

			this.inventory = inventory;

			dontShowAds = verifyNoAdsPurcased();

			playing = false;
			started = false;

			onCreateStart();

			shopingCart = (RelativeLayout) findViewById(R.id.shoping_cart_icon);
			if (shopingCart != null) {// multiplayer rt has not this
				// create pop up for the shoping cart
				layoutShop = LayoutInflater.from(BaseActivity.this).inflate(R.layout.shopping_cart_popup, null);
				shopPopupWindow = new PopupWindow(layoutShop, ListPopupWindow.MATCH_PARENT, ListPopupWindow.MATCH_PARENT);

				ImageView shopKoImage = (ImageView) layoutShop.findViewById(R.id.ko_image);

				shopKoImage.setVisibility(View.VISIBLE);
				shopKoImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						closeShopMenu();
					}
				});
			}

			layoutRules = LayoutInflater.from(BaseActivity.this).inflate(R.layout.rules_popup, null);
			rulesPopupWindow = new PopupWindow(layoutRules, ListPopupWindow.MATCH_PARENT,
					ListPopupWindow.MATCH_PARENT);

			ImageView rulesKoImage = (ImageView) layoutRules.findViewById(R.id.ko_image);

			rulesKoImage.setVisibility(View.VISIBLE);
			rulesKoImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					closeRules(v);
				}
			});

			 // API 24 and above use the flag variant, older levels the one-argument form; toString
			 // drops the styling spans, so the popup shows only the plain text of the HTML
			 // resource.
			 CharSequence rules = android.os.Build.VERSION.SDK_INT >= 24 
					  ? Html.fromHtml(getString(R.string.rules), Html.FROM_HTML_MODE_LEGACY)	// for 24 api
					  : Html.fromHtml(getString(R.string.rules));	// or for older api
					  
			((TextView) layoutRules.findViewById(R.id.msgText)).setText(rules.toString());

		} finally {
			log.debug("[startApp] " + "END");
		}
	}

	/**
	 * Build Google Api client and add access to Play Games services.
	 */
	private void buildGoogleClient() {
		// Only builds the client; connect() is called later from onStart, signInGoogleApiCl,
		// onConnectionSuspended or a successful sign-in result.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES).build();
	}

	/**
	 * ANALYTICS need to be initialize
	 */
	protected synchronized Tracker getTracker(TrackerName trackerId) {
		// Synchronized on the activity. Each name gets its own Tracker, but every one is built
		// from the same global_tracker configuration, with advertising id collection turned on.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t =  analytics		.newTracker(R.xml.global_tracker) ;
			
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Does nothing when ads are disabled; otherwise loads one request that marks the listed test
	 * devices.
	 */
	protected void startAdBanner(AdView adView) {
		log.debug("[startAdBanner] called...");

		if (dontShowAds) {
			// dont display ads
			log.debug("[startAdBanner] do not show ad...");
			return;
		}

		String testDeviceId = "B3EEABB8EE11C2BE770B684D95219ECB";

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(testDeviceId)
				.addTestDevice(MD5_TEST_DEVICE_ID)
				.addTestDevice(MY_SAMSUNG_S_3_TEST_DEVICE_ID)
				.addTestDevice(MY_LG_TEST_DEVICE_ID).build();
		adView.loadAd(adRequest);
	}

	/**
	 * Same guard as the banner, but this request lists no test devices.
	 */
	protected void startNativeAd(NativeExpressAdView nativeExpressAdView) {
		log.debug("[startNativeAd] called...");

		if (dontShowAds) {
			// dont display ads
			log.debug("[startNativeAd] do not show ad...");
			return;
		}

		AdRequest adRequest = new AdRequest.Builder()
				.build();
		nativeExpressAdView.loadAd(adRequest);
	}

	InterstitialAd mInterstitialAd;

	/**
	 * Reads the string stored under no_ads_key. Boolean parsing is case-insensitive, so "TRUE"
	 * gives true and also sets the static flag, while "yes" gives false. When the stored value is
	 * missing, empty or false, the static ActivityInappBillUtil.mNoAdsPurchased decides, so a
	 * purchase known only in memory still counts.
	 */
	protected boolean verifyNoAdsPurcased() {
		log.debug("[verifyNoAdsPurcased] " + "INIT");
		boolean result = false;
		try {
			SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			if (sharedPref != null) {
				String no_ads_in_game_purcased_set = sharedPref.getString(getString(R.string.no_ads_key), "");
				if (no_ads_in_game_purcased_set != null && !no_ads_in_game_purcased_set.isEmpty()) {
					result = new Boolean(no_ads_in_game_purcased_set);
					if (result) {
						// static to be sure is not null
						ActivityInappBillUtil.mNoAdsPurchased = result;
					}
				}
			}
			if (!result) {
				result = ActivityInappBillUtil.mNoAdsPurchased;
			}
		} finally {
			log.debug("[verifyNoAdsPurcased] END with result: " + result);
		}
		return result;
	}

	/**
	 * Delegates to billing; mBillUtil must be set before the button is pressed.
	 */
	public void requestRemoveAds(View view) {
		log.debug("[requestRemoveAds] " + "INIT");
		try {
			mBillUtil.buyNoAds(view);
		} finally {
			log.debug("[requestRemoveAds] " + "END");
		}
	}

	/**
	 * Without network nothing is requested and no retry is scheduled.
	 */
	protected void loadNativeExpressAd(
			NativeExpressAdView nativeExpressAdView) {
		if (Utilities.isNetworkAvailable(this)) {
			startNativeAd(nativeExpressAdView);
		} 
	}

	/**
	 * Call neded to set dontShowAds field
	 */
	protected void loadAdInterstitial() {
		log.debug("[loadAdInterstitial] " + "INIT");
		try {

			// With ads disabled, mInterstitialAd stays null, so the open methods fail their
			// isLoaded check and continue the game flow directly.
			if (dontShowAds) {
				interstitialAdWasOpened = true;
				log.debug("[loadAdInterstitial] dontShowAds " + dontShowAds + " do not show ad");
				return;
			}
			if (Utilities.isNetworkAvailable(this)) {
				// A new interstitial is created and its first request sent on each call that
				// passes the guards.
				mInterstitialAd = new InterstitialAd(this);
				mInterstitialAd.setAdUnitId(this.getString(R.string.interstital_ad_unit_id));
				startAdInterstitial();
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						log.debug("intestitial onAdLoaded interstitialAdWasOpened: " + interstitialAdWasOpened);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
					}

					// The next ad is requested before the flow continues, so one can be loaded for
					// the following exit.
					@Override
					public void onAdClosed() {
						// load the next ad and continue the flow
						requestNewInterstitial();
						doOnInterstitialClose();
					}
				});
			}
		} finally {
			log.debug("[loadAdInterstitial] " + "END");
		}
	}

	/**
	 * Advances the game-start state for the main menu only. Example: tapping single player sets
	 * 10; when the ad closes this sets 30 and begins the game; on the next close from
	 * openAdInterstitialOnExit, 30 becomes 0. A value of 0 does nothing, and other activities do
	 * nothing.
	 */
	private void doOnInterstitialClose() {
		log.debug("[doOnInterstitialClose] " + "INIT");
		try {
			if (this instanceof ClubsMainActivity) {
				// play
				switch (ACTIVITY_REQUEST_ID) {
					case ACTIVITY_PLAY_GAME_WAS_OPENED_ID: {
						ACTIVITY_REQUEST_ID = 0;
						break;
					}
					case ACTIVITY_REQUEST_SINGLE_PLAYER_ID: {
						ACTIVITY_REQUEST_ID = ACTIVITY_PLAY_GAME_WAS_OPENED_ID;
						((ClubsMainActivity) this).beginPlayingGame();
						break;
					}
					case ACTIVITY_REQUEST_MULTI_PLAYER_ID: {
						ACTIVITY_REQUEST_ID = ACTIVITY_PLAY_GAME_WAS_OPENED_ID;
						((ClubsMainActivity) this).doPlayMultiplayerRt();
						break;
					}
				}
			}
		} finally {
			log.debug("[doOnInterstitialClose] " + "END");
		}
	}

	/**
	 * Call neded to set dontShowAds field
	 */
	protected void startAdInterstitial() {
		requestNewInterstitial();
	}

	/**
	 * Shows the ad only after a game was opened (state 30), when one is loaded and when none was
	 * shown or the last is at least 5 minutes old. Otherwise doOnInterstitialClose runs at once
	 * and resets 30 to 0. When shown, onAdClosed continues the flow instead.
	 */
	protected void openAdInterstitialOnExit() {

		Date now = new Date();
		long datesMinutesDiff = datesMinutesDiff(interstitialOpenedAt, now);
		// iterstetial of not exiting/going page from single player match
		if (ACTIVITY_REQUEST_ID == ACTIVITY_PLAY_GAME_WAS_OPENED_ID && mInterstitialAd != null && mInterstitialAd.isLoaded()
				&& (datesMinutesDiff == ADDS_NOT_OPENED_YET_TIME_DIFF || datesMinutesDiff >= MIN_TIME_BETWEEN_ADDS)) {
			// this just for trigiritng back main menu
			interstitialOpenedAt = new Date();
			mInterstitialAd.show();
		} else {// we continue flow
			doOnInterstitialClose();
		}
	}

	/**
	 * Same timing rule as openAdInterstitialOnExit, but gated on not playing rather than on the
	 * request state, and it also sets interstitialAdWasOpened.
	 */
	protected void openAdInterstitial() {
		log.debug("[openAdInterstitial] " + "playing: " + playing + " mInterstitialAd: " + mInterstitialAd + " mInterstitialAd.isLoaded(): "
				+ (mInterstitialAd != null ? mInterstitialAd.isLoaded() : false));

		Date now = new Date();
		long datesMinutesDiff = datesMinutesDiff(interstitialOpenedAt, now);
		// iterstetial of not exiting/going page from single player match
		if (!playing && mInterstitialAd != null && mInterstitialAd.isLoaded()
				&& (datesMinutesDiff == ADDS_NOT_OPENED_YET_TIME_DIFF || datesMinutesDiff >= MIN_TIME_BETWEEN_ADDS)) {
			// this just for trigiritng back main menu
			interstitialAdWasOpened = true;
			interstitialOpenedAt = new Date();
			mInterstitialAd.show();

		} else {// we continue flow
			doOnInterstitialClose();
		}
	}

	/**
	 * Whole minutes from d1 to d2, truncated by integer division: 299000 ms gives 4 and 300000 ms
	 * gives 5. Returns -1 when either date is null.
	 */
	private long datesMinutesDiff(Date d1, Date d2) {
		log.debug("[datesMinutesDiff] " + "INIT with d1: " + d1 + " and d2: " + d2);

		long diff = -1;
		long diffMinutes = -1;
		try {
			if (d1 == null || d2 == null) {
				log.debug("[datesMinutesDiff] " + "d1 or d2 is null returning");
				return diffMinutes;
			}
			// in milliseconds
			diff = d2.getTime() - d1.getTime();
			diffMinutes = diff / (60 * 1000);

		} finally {
			log.debug("[datesMinutesDiff] " + "END with diffMinutes: " + diffMinutes);
		}
		return diffMinutes;
	}

	/**
	 * Clearing started lets the countdown or the banner callback call start() again after the
	 * screen resumes.
	 */
	protected void startOnAdLoadOnResume(AdView adView) {
		log.debug("[startOnAdLoadOnResume] called...");

		started = false;
		startOnAdLoad(adView);
	}

	/**
	 * start() runs at once when ads are disabled or the wait already happened. Otherwise the
	 * countdown starts, and on the main menu with network the banner listener is attached. start()
	 * then runs at the earlier of the banner load result or the countdown end.
	 */
	protected void startOnAdLoad(AdView adView) {
		log.debug("[startOnAdLoad] dontShowAds "+dontShowAds);
		if (dontShowAds) {
			// dont display ads
			log.debug("[startOnAdLoad] do not show ad");
			start();
			return;
		}
		if (!gamePlayedOrFirstTime) {// avoid closing pop up
			start();
			return;
		}

		// The layout must contain loadingCountText whenever this path is reached.
		loadingCountText = (TextView) findViewById(R.id.loadingCountText);
		loadingCountText.setText(String.valueOf(loadingCount));
		timeElapse = AD_LOAD_TIME_ELAPSE;
		gamePlayedOrFirstTime = false;

		if (Utilities.isNetworkAvailable(this)) {
			timeElapse = AD_LOAD_TIME_ELAPSE;

			if (this instanceof ClubsMainActivity && !dontShowAds) {
				// load ad is internet is okay
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// The started check lets only the first finisher call start();
						// removeCallbacks cancels the pending tick so the countdown stops.
						if (!started && handler != null && startingRunable != null) {
							handler.removeCallbacks(startingRunable);
							started = true;
							ressetLoadingCount();
							start();
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						if (!started && handler != null && startingRunable != null) {
							handler.removeCallbacks(startingRunable);
							started = true;
							ressetLoadingCount();
							start();
						}
					}
				});
				// call only once if is called more then will be more then 1 add
				// the requests
				if (adView.getId() == R.id.adViewBanner) {
					//!!!main menu ad
					startAdBanner(adView);
				}

			}
		}
		// Last chans for keeping the task once
		if (!started) {
			// Starts the countdown, unless a banner callback has already set started.
			loadingCountText.setText(String.valueOf(loadingCount));
			countAndStart();
		}
	}

	/**
	 * Decrements first, then posts a tick after timeElapse. The handler and runnable are created
	 * once and reused, so a later countdown uses the same runnable the banner listener cancels.
	 * Each tick shows the count and either calls start() at 0, resetting the count to 7, or
	 * schedules the next tick.
	 */
	private void countAndStart() {
		loadingCount = loadingCount - 1;
		if (handler == null) {
			handler = new Handler();
			startingRunable = new Runnable() {
				public void run() {
					loadingCountText.setText(String.valueOf(loadingCount));
					if (loadingCount == 0) {
						// start app when we have no more coutn
						start();
						started = true;
						ressetLoadingCount();
					} else {
						countAndStart();
					}
				}
			};
		}
		log.debug("timeElapse: " + timeElapse);
		log.debug("loadingCount: " + loadingCount);
		handler.postDelayed(startingRunable, timeElapse);
	}

	/**
	 * Logs the upper-cased MD5 hex of one test-device constant.
	 */
	protected void printDeviceId() {
		String android_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String encrypted = md5(MY_SAMSUNG_S_3_TEST_DEVICE_ID);
		log.debug("is Admob Test Device ? " + encrypted.toUpperCase() + " ");
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits, two per byte of the 16-byte digest. Returns an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String toEncrypt) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(toEncrypt.getBytes());
			final byte[] bytes = digest.digest();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// The mask turns a negative byte into 0 to 255, so -1 becomes "ff"; the loop below
				// pads single digits, so 0x0A becomes "0a".
				String s = Integer.toHexString(bytes[i] & 0xFF);
				while (s.length() < 2) {
					s = "0" + s;
				}
				sb.append(s);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error("ERROR", e);
			return "";
		}
	}

	/**
	 * Returns true when any network of type WIFI or MOBILE reports connected.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Needs loadingCountText, which startOnAdLoad assigns before any countdown runs.
	 */
	private void ressetLoadingCount() {
		loadingCount = LOADING_COUNT_INIT;
		loadingCountText.setText(String.valueOf(loadingCount));
	}

	/**
	 * mInterstitialAd must already exist; it is called right after creation and again from
	 * onAdClosed.
	 */
	protected void requestNewInterstitial() {
		String testDeviceId = "B3EEABB8EE11C2BE770B684D95219ECB";

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(testDeviceId)
				.addTestDevice(MD5_TEST_DEVICE_ID)
				.addTestDevice(MY_SAMSUNG_S_3_TEST_DEVICE_ID)
				.addTestDevice(MY_LG_TEST_DEVICE_ID).build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Swaps the buttons to the signed-in state, shows the profile, clears the wait screen and
	 * registers for invitations. An invitation in the connection hint is deferred through
	 * setInvitePending if billing has already loaded its data; otherwise the room opens at once.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		log.debug("onConnected() called. Sign in successful!");

		log.debug("Sign-in succeeded.");

		hideLogin();
		setMultiplayerProfileInfo();

		/** here we diseable the wite screen if we get to the initialization */
		mBillUtil.setWaitScreen(false);

		// register listener so we are notified if we receive an invitation to
		// play
		// while we are in the game
		Games.Invitations.registerInvitationListener(mGoogleApiClient, this);

		if (connectionHint != null) {
			log.debug("onConnected: connection hint provided. Checking for invite.");
			Invitation inv = connectionHint
					.getParcelable("invitation");
			if (inv != null && inv.getInvitationId() != null) {
				// retrieve and cache the invitation ID
				log.debug("onConnected: connection hint has a room invite!");
				if (mBillUtil != null && mBillUtil.loadDataCalled) {
					mBillUtil.setInvitePending(inv.getInvitationId());
				} else {
					acceptInviteToRoom(inv.getInvitationId());
				}
			}
		}
	}

	/**
	 * Reconnects right away, with no limit on attempts.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		log.debug("onConnectionSuspended() called. Trying to reconnect.");
		mGoogleApiClient.connect();
	}

	/**
	 * Resolution is tried only for the first automatic attempt or an explicit click; both flags
	 * are cleared, so later failures just show the sign-in button. The button is shown and the
	 * wait screen cleared on every failure not ignored above.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		log.debug("onConnectionFailed() called, result: " + connectionResult);

		if (mResolvingConnectionFailure) {
			log.debug("onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(
					this, mGoogleApiClient, connectionResult, RC_SIGN_IN,
					getString(R.string.signin_other_error));
		}
		if (mAutoOpenLoginPopup
				&& !(this instanceof SinglePlGameActivity)) {
			if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
				// don make a loop
				mAutoOpenLoginPopup = false;

			}

		}

		// Put code here to display the sign-in button
		showLogin();

		/** here we diseable the wite screen if we get to the initialization */
		mBillUtil.setWaitScreen(false);
	}

	/**
	 * Methods of OnInvitationReceivedListener interface
	 * 
	 */

	// we store the invitation ID so we can stool in place
	// for that invitation
	String mIncomingInvitationId;

	/**
	 * Skipped when the activity is finishing; otherwise the id is kept so onInvitationRemoved can
	 * clear it.
	 */
	@Override
	public void onInvitationReceived(final Invitation invitation) {
		if (isFinishing()) {
			return;
		}
		// We got an invitation to play a game! So, store it in
		// mIncomingInvitationId
		// and show the popup on the screen.
		mIncomingInvitationId = invitation.getInvitationId();
		showInvitationPopup(invitation);
	}

	/**
	 * Clears the stored id only when the removed invitation is the one stored.
	 */
	@Override
	public void onInvitationRemoved(String invitationId) {
		if (mIncomingInvitationId != null
				&& mIncomingInvitationId.equals(invitationId)) {
			mIncomingInvitationId = null;
		}
	}

	/**
	 * Decline tells the multiplayer service and closes the dialog; accept opens the real-time
	 * multiplayer screen for the invitation.
	 */
	private void showInvitationPopup(final Invitation invitation) {
		// show popup about received invite
		final Dialog dialog = Utilities.prepareYesNoPopup(this,
				invitation.getInviter().getDisplayName() + " "
						+ getString(R.string.is_inviting_you));

		ImageView declineImage = (ImageView) dialog.findViewById(R.id.ko_image);
		ImageView acceptImage = (ImageView) dialog.findViewById(R.id.ok_image);

		declineImage.setVisibility(View.VISIBLE);
		acceptImage.setVisibility(View.VISIBLE);

		declineImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient,
						invitation.getInvitationId());
				dialog.dismiss();
			}
		});

		acceptImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptInviteToRoom(invitation.getInvitationId());
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * With no inventory, this only asks billing to initialise with the open-cart method and opens
	 * nothing itself.
	 */
	public void openShopCart(View v) {

		if (inventory == null) {
			// redo the inventory if is null and try again
			mBillUtil.init(ActivityInappBillUtil.OPEN_CART_APP_METTHOD);

		} else {
			doOpenShopCart(inventory);
		}

	}

	/**
	 * The inventory is stored even when null; a null value shows the alert instead of the shop.
	 */
	public void doOpenShopCart(Inventory inventory) {
		log.debug("[doOpenShopCart] " + "INIT");
		try {

			this.inventory = inventory;
			if (inventory == null) {
				log.debug("[doOpenShopCart] "
						+ "Invetory null");
				alertNoInvetary();
				return;
			}

			executeOpenShopCart();
		} finally {
			log.debug("[doOpenShopCart] " + "END");
		}

	}

	/**
	 * called from doOpenShopCart or on close cart
	 */
	public void executeOpenShopCart() {
		// Rebuilds the list on every call and needs a non-null inventory. Each sku gets a row with
		// its icon, title and price, or "NA" without details. With ads disabled, the no-ads row
		// shows the purchased message and has no click handler. A free-coins element is appended,
		// then showShopMenu toggles, so calling this while the shop is open closes it.
		log.debug("[executeOpenShopCart] " + "INIT");
		try {

			if (layoutShop == null) {
				layoutShop = LayoutInflater.from(BaseActivity.this).inflate(
						R.layout.shopping_cart_popup, null);
			}

			LinearLayout itemsListEl = (LinearLayout) layoutShop
					.findViewById(R.id.itemsList);
			// Without clearing, reopening the shop would add the rows again.
			itemsListEl.removeAllViews();
			if (skuList != null) {
				for (String sku : skuList) {
					// items layout
					LinearLayout itemLayout = new LinearLayout(
							layoutShop.getContext());
					LinearLayout.LayoutParams lpLI = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lpLI.setMargins(0, 0, 0, 5);
					itemLayout.setLayoutParams(lpLI);
					itemLayout.setOrientation(LinearLayout.HORIZONTAL);

					/**
					 * hace mas solito then button_shop el padre lo pude poner
					 * button_shop que al ser un drawwble tiene affects de ocultado en
					 * el click
					 */
					Drawable loHaciaAdelante = getResources()
							.getDrawable(R.drawable.btn_wood_thin);
					itemLayout.setBackground(loHaciaAdelante);

					// The tag carries the sku to the click handler, which sends the no-ads key to
					// requestRemoveAds and every other key to buyCoins.
					itemLayout.setTag(sku);
					// create el children images shop item
					int shopItemIcon = mBillUtil.getShopItemIcon(sku);
					ImageView imageItemEl = (ImageView) mBillUtil
							.prepareShopItemEl(layoutShop, ActivityInappBillUtil.IMAGE_VIEW_TYPE, shopItemIcon, null,
									null);
					itemLayout.addView(imageItemEl);

					// create el children text
					String name = "NA";
					String price = "NA";
					if (inventory.hasDetails(sku)) {
						name = inventory.getSkuDetails(sku).getTitle();
						price = inventory.getSkuDetails(sku).getPrice();
					}

					TextView texLabelItemEl = (TextView) mBillUtil
							.prepareShopItemEl(layoutShop, ActivityInappBillUtil.TEXT_VIEW_TYPE, -1, name, null);
					itemLayout.addView(texLabelItemEl);

					// node for buying item
					if (sku.equals(this
							.getString(R.string.prod_no_ads_in_game_key))
							&& dontShowAds) {
						// is bought node already
						LinearLayout buyForItemEl = (LinearLayout) mBillUtil
								.prepareShopItemEl(
										layoutShop,
										ActivityInappBillUtil.TEXT_VIEW_PRICE_TYPE,
										-1,
										getString(R.string.purchased_item_msg),
										Gravity.RIGHT);
						itemLayout.addView(buyForItemEl);
					} else {
						LinearLayout buyForItemEl = (LinearLayout) mBillUtil
								.prepareShopItemEl(layoutShop, ActivityInappBillUtil.TEXT_VIEW_PRICE_TYPE, -1, price, Gravity.RIGHT);
						itemLayout.addView(buyForItemEl);

						// click for this item
						itemLayout.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// id of the sku
								if (String.valueOf(v.getTag()).equals(
										getString(R.string.prod_no_ads_in_game_key))) {
									requestRemoveAds(v);
								} else {
									mBillUtil.buyCoins(v);
								}
							}
						});
					}
					// append items container
					itemsListEl.addView(itemLayout);
				}

				itemsListEl.addView(mBillUtil.prepareFreeCoinsEl(layoutShop));

			}
			// open popup
			showShopMenu();
		} finally {
			log.debug("[executeOpenShopCart] " + "END");
		}

	}

	/**
	 * Toggles the popup: shows it full-screen anchored to the cart icon, or closes it when already
	 * open.
	 */
	public void showShopMenu() {
		if (shopPopupWindow == null) {
			return;
		}
		if (!shopOpened) {
			shopPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			shopPopupWindow.showAtLocation(
					(View) findViewById(R.id.shoping_cart_icon), Gravity.NO_GRAVITY,
					0, 0);
			shopPopupWindow.setFocusable(true);
			shopPopupWindow.update();

			shopOpened = true;
		} else {

			closeShopMenu();
		}

	}

	public void closeShopMenu() {
		if (shopPopupWindow == null) {
			return;
		}
		shopPopupWindow.dismiss();
		shopPopupWindow.setFocusable(false);
		shopOpened = false;
	}

	/**
	 * Toggles like showShopMenu; rulesPopupWindow exists only after startApp, so this must not run
	 * earlier.
	 */
	public void openRules(View view) {
		if (!rulesOpened) {
			rulesPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			rulesPopupWindow.showAtLocation((View) findViewById(R.id.rules_icon),
					Gravity.NO_GRAVITY, 0, 0);
			rulesPopupWindow.setFocusable(true);
			rulesPopupWindow.update();

			rulesOpened = true;
		} else {
			closeRules(null);
		}

	}

	public void closeRules(View view) {
		rulesPopupWindow.dismiss();

		rulesPopupWindow.setFocusable(false);
		rulesOpened = false;
	}

	/**
	 * Information dialog: the cancel image is hidden, and the OK image only closes it.
	 */
	public void alertNoInvetary() {

		final Dialog dialogNi = Utilities.prepareYesNoPopup(this,
				getString(R.string.purchase_no_inventory_msg));

		ImageView koImage = (ImageView) dialogNi.findViewById(R.id.ko_image);
		ImageView okImage = (ImageView) dialogNi.findViewById(R.id.ok_image);

		koImage.setVisibility(View.GONE);
		okImage.setVisibility(View.VISIBLE);

		okImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogNi.dismiss();
			}
		});

		dialogNi.show();
	}

	/**
	 * shared code
	 */

	private void showLogin() {
		// Signed-out state: sign-in visible, sign-out and leaderboards hidden.
		if (sigInBtnSmall != null) {
			sigInBtnSmall.setVisibility(View.VISIBLE);
		}
		if (singOutBtnSmall != null) {
			singOutBtnSmall.setVisibility(View.GONE);
		}
		if (leader_boards != null) {
			leader_boards.setVisibility(View.GONE);
		}

	}

	private void hideLogin() {
		// Signed-in state, the reverse of showLogin.
		if (sigInBtnSmall != null) {
			sigInBtnSmall.setVisibility(View.GONE);
		}
		if (singOutBtnSmall != null) {
			singOutBtnSmall.setVisibility(View.VISIBLE);
		}
		if (leader_boards != null) {
			leader_boards.setVisibility(View.VISIBLE);
		}
	}

	public GoogleApiClient getMGoogleApiClient() {
		return mGoogleApiClient;
	}

	// Accept the given invitation: start the game screen for the given
	// invitation
	public void acceptInviteToRoom(String invId) {
		// accept the invitation
		log.debug("Accepting invitation: " + invId);

		// The invitation id travels to MultiplRealTimeActivity as the "inviteId" extra, with
		// "comingFrom" set to "inviteFromExt".
		Intent intent = new Intent(BaseActivity.this,
				MultiplRealTimeActivity.class);
		intent.putExtra("comingFrom", "inviteFromExt");
		intent.putExtra("inviteId", invId);

		startActivity(intent);
	}

	/**
	 * Checks in order: the account picker result, then billing, and only if billing did not handle
	 * the code, the sign-in result. For sign-in, both flags are cleared so a new failure can be
	 * resolved again; OK reconnects and anything else shows an error.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
		log.debug("onActivityResult(" + requestCode + "," + responseCode + ","
				+ intent);

		// A granted account is only logged; a cancel shows a toast.
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			// This is result returned from a GoogleAccountManager intent
			if (responseCode == RESULT_OK) {
				// Authorisation was granted
				log.debug("onActivityResult account type: "
						+ intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
				log.debug("onActivityResult account name: "
						+ intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			} else if (responseCode == RESULT_CANCELED) {
				// Authorisation was not granted
				Toast.makeText(this, R.string.pick_account, Toast.LENGTH_LONG)
						.show();
			}
		} else if (!mBillUtil.handleActivityResult(requestCode, responseCode,
				intent)) {
			super.onActivityResult(requestCode, responseCode, intent);

			if (requestCode == RC_SIGN_IN) {
				log.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
						+ responseCode + ", intent=" + intent);
				mSignInClicked = false;
				mResolvingConnectionFailure = false;
				if (responseCode == RESULT_OK) {
					mGoogleApiClient.connect();
				} else {
					BaseGameUtils.showActivityResultError(this, requestCode,
							responseCode, R.string.signin_other_error);
				}
			}

			super.onActivityResult(requestCode, responseCode, intent);
		} else {
			log.debug("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two sign buttons are ignored.
		switch (v.getId()) {
		case R.id.button_sign_in_small: {
			log.debug("Sign-in button clicked");
			openSigninPopup();
			break;
		}
		case R.id.button_sign_out_small: {
			log.debug("Sign-out button clicked");
			openSignoutPopup();
			break;
		}

		default: {
			break;
		}
		}

	}

	/**
	 * smal in app utilities
	 */

	protected void signInGoogleApiCl() {
		// A failed setup check only logs a warning. mSignInClicked lets the next connection
		// failure start resolution, and commit writes the auto-connect flag synchronously so the
		// next onStart connects without asking.
		log.debug("Signing in...");

		// check for success verify sign in manifest atributes
		if (!BaseGameUtils.verifySampleSetup(this, R.string.app_id)) {
			log.warn("*** Warning: setup problems detected. Sign in may not work!");
		}

		log.debug("Sign-in button clicked");
		mSignInClicked = true;
		mGoogleApiClient.connect();
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// mais persistent
		editor.putBoolean(CONNECT_AUTOMATIC_G_PLUS, true);

		editor.commit();
	}

	/**
	 * Signs out, disconnects and shows the sign-in button, then stores false so onStart stops
	 * connecting without asking.
	 */
	protected void signOutGoogleApiCl() {
		log.debug("Signing out...");

		mSignInClicked = false;
		Games.signOut(mGoogleApiClient);
		mGoogleApiClient.disconnect();
		showLogin();

		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// mais persistent
		editor.putBoolean(CONNECT_AUTOMATIC_G_PLUS, false);

		editor.commit();

	}

	/**
	 * Dialog with a close image and a Google sign-in button that starts signInGoogleApiCl.
	 */
	protected void openSigninPopup() {
		log.debug("[openSigninPopup] " + "INIT");
		try {
			final Dialog dialog = Utilities.preparesignInPopup(this);

			ImageView koImage = (ImageView) dialog.findViewById(R.id.ko_image);
			SignInButton signInImage = (SignInButton) dialog
					.findViewById(R.id.button_sign_in);

			koImage.setVisibility(View.VISIBLE);
			koImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			signInImage.setOnClickListener(new OnClickListener() {
				/**
				 * code sign in
				 * 
				 */
				@Override
				public void onClick(View v) {
					signInGoogleApiCl();
					dialog.dismiss();
				}
			});

			dialog.show();
		} finally {
			log.debug("[openSigninPopup] " + "END");
		}

	}

	/**
	 * Dialog with a close image and a button that runs signOutGoogleApiCl.
	 */
	private void openSignoutPopup() {
		log.debug("[openSignoutPopup] " + "INIT");
		try {
			final Dialog dialog = Utilities.preparesignOutPopup(this);

			ImageView koImage = (ImageView) dialog.findViewById(R.id.ko_image);
			Button signOutImage = (Button) dialog
					.findViewById(R.id.button_sign_out);

			koImage.setVisibility(View.VISIBLE);
			koImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			signOutImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					signOutGoogleApiCl();
					dialog.dismiss();
				}
			});

			dialog.show();

		} finally {
			log.debug("[openSignoutPopup] " + "END");
		}

	}

	/**
	 * The single-player screen returns early, since onCreate already decided its sign-in.
	 * Elsewhere, without Play services, on first use, or without the auto flag, only the throttled
	 * sign-in popup may open; otherwise the wait screen shows and the client connects unless
	 * already connected.
	 */
	@Override
	protected void onStart() {
		if(this instanceof SinglePlGameActivity){
			log.debug("[onStart]: "+"It is single player game activity");
			super.onStart();
					

			return;
		}
		
		// read if we want to connect automati
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		connectGPlusAuto = settings != null ? settings.getBoolean(
				CONNECT_AUTOMATIC_G_PLUS, false) : false;

		if (!(isGooglePlayServiceAvailable()) || isFirstTimeSettings
				|| !connectGPlusAuto) {// first time install app dont connect to
										// G+ unless act actively
			if (settings != null) {
				long lastOpenDateMillis = settings.getLong(
						TIME_MILLIS_OPENED_POPUP_SINGIN, -1);
				Calendar cl = Calendar.getInstance();

				long moreThen12HsFromLast = -1;

				// Hours are truncated: popup last at 08:00 gives 12 at 20:30, which is not above
				// 12, so no popup; at 21:00 it gives 13 and the popup opens.
				if (lastOpenDateMillis > 0) {
					// hours since the popup was last opened
					moreThen12HsFromLast = (cl.getTimeInMillis() - lastOpenDateMillis)
							/ 1000
							/ 60
							/ 60;

					log.debug("onStart diff hh opened sign in poopup: "
							+ moreThen12HsFromLast);
				}

				// The default -1 means the popup was never opened, so it opens now and the time is
				// stored.
				if (lastOpenDateMillis <= 0) {
					openSigninPopup();
					// this is the first time app is launched update tile
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong(TIME_MILLIS_OPENED_POPUP_SINGIN,
							cl.getTimeInMillis());
					editor.commit();
				} else {
					// once at 12 hs
					if (moreThen12HsFromLast > 12) {
						openSigninPopup();
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong(TIME_MILLIS_OPENED_POPUP_SINGIN,
								cl.getTimeInMillis());
						editor.commit();
					}
				}
			}
		} else {
			// ok is fine connect automatic none user iteration

			/** here we enable waiting screen if we get to the initialization */
			mBillUtil.setWaitScreen(true);

			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				log.warn("GameHelper: client was already connected on onStart()");
				mBillUtil.setWaitScreen(false);
			} else {
				log.debug("Connecting client.");
				mGoogleApiClient.connect();
			}
		}
		super.onStart();
	}

	/**
	 * Releases billing resources when a billing helper was set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** end of begin in app bill utilities */
		if (mBillUtil != null)
			mBillUtil.onDestroyBillOperations();
	}

	/**
	 * True only when Play services report SUCCESS; any other status makes onStart ask instead of
	 * connecting.
	 */
	private boolean isGooglePlayServiceAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * REsposible to setu foot binding info in e secon activities
	 */
	public void setMultiplayerProfileInfo() {
		// Hides the profile panel on any screen that has one. Only the main menu with a connected
		// client shows it again, with the player's name, a tap action that opens the Play services
		// game, and the avatar loaded asynchronously; a null drawable hides the image.
		log.debug("[setMultiplayerProfileInfo] " + "INIT");
		try {
			// Hiding first leaves the panel invisible on the disconnected path.
			if (findViewById(R.id.main_profile_info) != null) {
				findViewById(R.id.main_profile_info).setVisibility(View.INVISIBLE);
			}
			if (this instanceof ClubsMainActivity) {
				if (getMGoogleApiClient() != null
						&& getMGoogleApiClient().isConnected()) {
					findViewById(R.id.main_profile_info).setVisibility(View.VISIBLE);

					Player p = Games.Players
							.getCurrentPlayer(getMGoogleApiClient());
					String info = p.getDisplayName();
					((TextView) findViewById(R.id.main_profile_id))
							.setText(info);
					Uri avaUri = p.getIconImageUri();
					final BaseActivity infoActivity = this;
					findViewById(R.id.main_profile_info).setOnClickListener(
							new OnClickListener() {

								public void onClick(View view) {
									((ClubsMainActivity) infoActivity)
											.openPlayServicesGame(view);
								}
							});

					OnImageLoadedListener l = new OnImageLoadedListener() {
						public void onImageLoaded(Uri uri, Drawable drawable,
                                                  boolean isRequestedDrawable) {
							try {
								if (drawable == null) {
									infoActivity
											.findViewById(R.id.main_profile_image)
											.setVisibility(
													android.view.View.GONE);
								} else {
									log.debug("ImageManager.OnImageLoadedListener:"
											+ "[onImageLoaded]" + "drawable is not null");
									((ImageView) infoActivity
											.findViewById(R.id.main_profile_image))
											.setImageDrawable(drawable);
									infoActivity
											.findViewById(R.id.main_profile_image)
											.setVisibility(
													android.view.View.VISIBLE);
								}
							} catch (Exception e) {
								log.error("onImageLoaded", e);

							}

						}

					};
					ImageManager.create(this).loadImage(l, avaUri);

				}
			}

		} finally {
			log.debug("[setMultiplayerProfileInfo] " + "END");
		}
	}

	/**
	 * Checked one by one in checkAndRequestPermissions from onCreate.
	 */
	String[] permissions = {Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,

			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.DISABLE_KEYGUARD,
			Manifest.permission.WAKE_LOCK,

			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.VIBRATE};

	/**
	 * Obtained first in onCreate.
	 */
	public FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Requests the permissions of {@link #permissions} that are not granted
	 * yet. Returns true when all of them are already granted.
	 */
	private boolean checkAndRequestPermissions() {
		List<String> listPermissionsNeeded = new ArrayList<>();

		for (String item : permissions) {
			if (ContextCompat.checkSelfPermission(this, item) != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(item);
			}
		}

		// All missing permissions go in one request, so the user sees a single prompt sequence.
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded
					.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	/**
	 * Opens the Google account picker for the given activity.
	 * 
	 * @param activity
	 */
	public void pickUserAccount(Activity activity) {
		// Only Google accounts are offered; the result comes back to the first branch of
		// onActivityResult.
		String[] accountTypes = new String[] { "com.google" };
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				accountTypes, false, null, null, null, null);
		activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

}
