/*
 * Runs the main menu: onCrateInit sets the layout, decides whether this is a first start and
 * creates mBillUtil, then onCreateStart sets up the rewarded video, the interstitial and the
 * banner, and start swaps the wait screen for the menu. The play buttons only record which game
 * was asked for in ACTIVITY_REQUEST_ID and open the interstitial, and beginPlayingGame or
 * doPlayMultiplayerRt then launch the game activity. mBillUtil is shared by onRestart, which
 * reloads the coins when the menu comes back, and by onRewarded, which credits a watched video, so
 * onCrateInit must run before either of them.
 */
package com.brilenia.clubs;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.games.Games;

/**
 * Main menu: starts the single player and multiplayer games, the shop, the rules and the leaderboards.
 */
public class ClubsMainActivity extends BaseActivity implements RewardedVideoAdListener {

	private static final LocalLog log = new LocalLog(ClubsMainActivity.class);

	/**
	 * Stays null until onCreateStart, which is why showRewardedAd checks it before use.
	 */
	private RewardedVideoAd mRewardedVideoAd;

	/**
	 * Set to true by onRewardedVideoAdLoaded and back to false by onRewardedVideoAdClosed, so it
	 * is only true while a video is ready to show.
	 */
	public boolean rewardedAdLoaded = false;

	@Override
	protected void onCrateInit(Bundle savedInstanceState) {
		log.debug("[onCrateInit] " + "INIT");
		try {
			// The layout is set first so the views looked up later exist. The read below counts a
			// missing key (default -1) or any stored time of 0 or less as a first start, and
			// PlayGamesTest expects the sign-in popup only in that case.
			setContentView(R.layout.activity_clubs_main);

			// the sign in popup time is stored the first time the app is opened
			isFirstTimeSettings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
					.getLong(TIME_MILLIS_OPENED_POPUP_SINGIN, -1) <= 0;

			// Must exist before onRestart or onRewarded can run, since both call it without a null
			// check.
			mBillUtil = new ActivityInappBillUtil(this, ActivityInappBillUtil.START_APP_METTHOD);
		} finally {
			log.debug("[onCrateInit] " + "END");
		}
	}

	@Override
	protected void onCreateStart() {
		log.debug("[onCreateStart] " + "INIT");
		try {
			// The listener is registered before the first load, so the loaded callback that sets
			// rewardedAdLoaded cannot be missed.
			MobileAds.initialize(this, getString(R.string.admob_app_id));
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(this);
			loadRewardedAd();

			loadAdInterstitial();
			// AdsTest shows the main screen becoming visible once this banner has loaded.
			startOnAdLoad((AdView) findViewById(R.id.adViewBanner));
		} finally {
			log.debug("[onCreateStart] " + "END");
		}
	}

	@Override
	protected void start() {
		log.debug("[start] " + "INIT");
		try {
			// Hiding the wait screen and showing the menu are paired, and the tests check both
			// visibilities.
			findViewById(R.id.screen_wait).setVisibility(View.GONE);
			findViewById(R.id.screen_main).setVisibility(View.VISIBLE);
		} finally {
			log.debug("[start] " + "END");
		}
	}

	@Override
	protected void onRestart() {
		log.debug("[onRestart] " + "INIT");
		try {
			// Android requires the super call, and it comes before the menu work.
			super.onRestart();
			// back from a game
			openAdInterstitialOnExit();
			// Reloading here is what uploads coins gained offline and retries a load that got no
			// answer, as CoinsTest checks.
			mBillUtil.loadDataAndUpdateUi();
		} finally {
			log.debug("[onRestart] " + "END");
		}
	}

	/**
	 * Has a View parameter so the layout's click attribute can call it. It does not start the game
	 * itself: AdsTest sees the game open only after the interstitial has closed.
	 */
	public void playSinglePlayer(View v) {
		ACTIVITY_REQUEST_ID = ACTIVITY_REQUEST_SINGLE_PLAYER_ID;
		openAdInterstitial();
	}

	public void playMultiplayer(View v) {
		ACTIVITY_REQUEST_ID = ACTIVITY_REQUEST_MULTI_PLAYER_ID;
		openAdInterstitial();
	}

	/**
	 * The flag is Y only when a client exists and is connected, so a null client sends N rather
	 * than failing.
	 */
	public void beginPlayingGame() {
		log.debug("[beginPlayingGame] " + "INIT");
		try {
			Intent intent = new Intent(this, SinglePlGameActivity.class);
			intent.putExtra(Utilities.GAME_CLIENT_CONNECTED_FLAG,
					mGoogleApiClient != null && mGoogleApiClient.isConnected() ? Utilities.Y_FLAG : Utilities.N_FLAG);
			startActivity(intent);
		} finally {
			log.debug("[beginPlayingGame] " + "END");
		}
	}

	/**
	 * Starts the real-time multiplayer screen with no extras, unlike beginPlayingGame.
	 */
	public void doPlayMultiplayerRt() {
		log.debug("[doPlayMultiplayerRt] " + "INIT");
		try {
			startActivity(new Intent(this, MultiplRealTimeActivity.class));
		} finally {
			log.debug("[doPlayMultiplayerRt] " + "END");
		}
	}

	/**
	 * Each leaderboard button dismisses the popup first, then starts the board with its own
	 * request code, so the two results can be told apart; the close image only dismisses.
	 */
	public void openLeaderBoards(View v) {
		log.debug("[openLeaderBoards] " + "INIT");
		try {
			final Dialog dialog = Utilities.prepareLeaderBoardsPopup(this);
			dialog.findViewById(R.id.ko_image).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.button_leaderboard_snglpl).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
							getString(R.string.singleplayer_ranking_id)), Utilities.REQUEST_LEADERBOARD_SNGLPL);
				}
			});
			dialog.findViewById(R.id.button_leaderboard_mltpl).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
							getString(R.string.multiplayer_ranking_id)), Utilities.REQUEST_LEADERBOARD_MLTPL);
				}
			});
			dialog.show();
		} finally {
			log.debug("[openLeaderBoards] " + "END");
		}
	}

	/**
	 * Opens the Play Games app's main screen by explicit component, passing the signed-in player's
	 * id and the current game as extras.
	 */
	public void openPlayServicesGame(View v) {
		log.debug("[openPlayServicesGame] " + "INIT");
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setComponent(new ComponentName("com.google.android.play.games",
					"com.google.android.gms.games.ui.destination.main.MainActivity"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.google.android.gms.games.ACCOUNT_KEY", Games.Players.getCurrentPlayerId(mGoogleApiClient));
			intent.putExtra("com.google.android.gms.games.GAME", Games.GamesMetadata.getCurrentGame(mGoogleApiClient));
			startActivity(intent);
		} finally {
			log.debug("[openPlayServicesGame] " + "END");
		}
	}

	/**
	 * Each load uses a new default request. It runs once at start and again after every close, so
	 * there is a fresh video for the next show.
	 */
	private void loadRewardedAd() {
		mRewardedVideoAd.loadAd(getString(R.string.interstital_premio_ad_unit_id), new AdRequest.Builder().build());
	}

	/**
	 * Does nothing when the video has not loaded yet, so an early click is silently ignored.
	 */
	public void showRewardedAd(View view) {
		if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
			mRewardedVideoAd.show();
		}
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		log.debug("rewarded video ad loaded");
		rewardedAdLoaded = true;
	}

	@Override
	public void onRewardedVideoAdOpened() {
		log.debug("rewarded video ad opened");
	}

	@Override
	public void onRewardedVideoStarted() {
		log.debug("rewarded video ad started");
	}

	/**
	 * Reloads at once, which is what lets AdsTest watch a second video after the first.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		log.debug("rewarded video ad closed");
		rewardedAdLoaded = false;
		loadRewardedAd();
	}

	/**
	 * The reward amount goes straight to mBillUtil; for example an amount of 1 on a balance of 30
	 * gives the 31 that AdsTest expects.
	 */
	@Override
	public void onRewarded(RewardItem rewardItem) {
		log.debug("rewarded: " + rewardItem.getAmount());
		mBillUtil.addToCoins(rewardItem.getAmount());
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		log.debug("rewarded video ad left application");
	}

	/**
	 * Only logged: no new load is requested here, so no video is available until a later load
	 * succeeds.
	 */
	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		log.debug("rewarded video ad failed to load: " + errorCode);
	}

	@Override
	public void onRewardedVideoCompleted() {
		log.debug("rewarded video ad completed");
	}
}
