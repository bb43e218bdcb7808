/*
 * Runs a two-player real-time card game over Google Play Games services: it signs the user in
 * through a GoogleApiClient, lets them start a quick auto-matched game, invite a friend or accept
 * an invitation, and hands each room message to a MultiPlayerGamePlay instance that runs the
 * match. Control moves from a menu click or an accepted invitation to a room being created or
 * joined, then through the waiting room (RC_WAITING_ROOM) to startPlayersAndGame. Along the way,
 * room callbacks keep mRoomId, mParticipants and mMyId current and switch between the wait, main,
 * sign-in and game screens. Multiplayer actions are gated by ActivityInappBillUtil, which also
 * receives coins from rewarded video ads. Quitting, a lost peer and room errors lead to
 * restartActivity, which relaunches the activity with its own intent.
 */
package com.brilenia.clubs.multipl;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brilenia.clubs.R;
import com.brilenia.clubs.exception.NotEnoughPlayersException;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.util.BaseGameUtils;
import com.brilenia.clubs.util.SoundsUtil;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;
import com.brilenia.clubs.util.bill.util.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as every callback it needs: connection callbacks for the GoogleApiClient, room and message
 * listeners passed to each RoomConfig, the invitation listener registered in onConnected, click
 * handling for the menu buttons and the rewarded-video listener.
 */
public class MultiplRealTimeActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener, OnInvitationReceivedListener, RewardedVideoAdListener {

	private static final LocalLog log = new LocalLog(MultiplRealTimeActivity.class);

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Built in onCreate and connected in onStart, on sign-in or on suspension; every Games call in
	 * this class goes through it.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Obtained in onCreate; it stays null if ad initialization throws, which loadRewardedAd,
	 * showRewardedAd and the lifecycle methods check for.
	 */
	private RewardedVideoAd mRewardedVideoAd;
    
    /**
     * Extras read once in onCreate that mark an invitation accepted from outside the app;
     * onConnected accepts or defers it, and both are set to null once it is handled.
     */
    String comingFrom, extInvId;

	public Inventory inventory;

	public ActivityInappBillUtil mBillUtil;

	/**
	 * Room from onConnectedToRoom; set to null when the room is left or the connection to it is
	 * lost.
	 */
	public Room room;

	// Request code used to invoke sign in user interactions.
	private static final int RC_SIGN_IN = 9001;

	// GoogleSignInClient for interacting with the Google Sign-In API
	private GoogleSignInClient mGoogleSignInClient = null;

	// Client used to interact with the real time multiplayer system.
	private RealTimeMultiplayerClient mRealTimeMultiplayerClient = null;

	// Client used to interact with the Invitation system.
	private InvitationsClient mInvitationsClient = null;

	// Room ID where the currently active game is taking place; null if we're not playing.
	String mRoomId = null;

	// Holds the configuration of the current room.
	RoomConfig mRoomConfig;

	// Are we playing in multiplayer mode?
	boolean mMultiplayer = true;

	// The participants in the currently active game.
	ArrayList<Participant> mParticipants = null;

	// My participant ID in the currently active game.
	String mMyId = null;
    
    /**
     * Creator id from onRoomCreated, so only the creating side sets it; resetGameVars clears it,
     * and startPlayersAndGame logs it but chooses roles through isServer.
     */
    String roomCreatorId;

	// If non-null, this is the id of the invitation we received via the
	// invitation listener
	String mIncomingInvitationId = null;

	// Buffer for storing the object we want to send to the other player.
	byte[] mMsgBuf = new byte[2];

	/**
	 * True while a sign-in resolution is running, so onConnectionFailed ignores further failures;
	 * cleared when the RC_SIGN_IN result arrives.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Set by the sign-in button; lets onConnectionFailed start a resolution even after the
	 * automatic attempt has been used up.
	 */
	private boolean mSignInClicked = false;
	/**
	 * Allows one automatic sign-in resolution; the first connection failure handled by
	 * onConnectionFailed clears it.
	 */
	private boolean mAutoStartSignInFlow = true;

	/**
	 * Read by onStop, onStart, onRestart, updateRoom and startPlayersAndGame to tell whether a
	 * match is in progress; leaveRoom clears it.
	 */
	public boolean mPlaying = false;
    
    /**
     * Result of isServer when the game starts; resetGameVars sets it back to false.
     */
    public boolean amITheInitiator = false;

	// At least 2 players required for our game
	public static final int MIN_PLAYERS = 2;
	/**
	 * updateRoom, isServer and the waiting room compare against MIN_PLAYERS, while MAX_PLAYERS is
	 * the default upper bound for auto-match from the player picker.
	 */
	public static final int MAX_PLAYERS = 2;
	/**
	 * Seconds loaded into mSecondsLeft by resetGameVars.
	 */
	static final int GAME_DURATION = 20;

	// Request codes for the select players, invitation inbox and waiting room UIs.
	static final int RC_SELECT_PLAYERS = 10000;
	static final int RC_INVITATION_INBOX = 10003;
	static final int RC_WAITING_ROOM = 10002;

	// Screens
	final static int[] SCREENS = {R.id.screen_game, R.id.screen_main, R.id.screen_sign_in, R.id.screen_wait};
	/**
	 * Id of the visible entry of SCREENS, or -1 before the first switchToScreen;
	 * onInvitationReceived and onInvitationRemoved re-apply it to refresh the popup.
	 */
	public int mCurScreen = -1;

	/**
	 * Defaults used only when no stored preference exists; onCreate and onResume overwrite them
	 * from SharedPreferences.
	 */
	public boolean musicOn = true;
	public float musicVolumeVal = 50.0f;

	public boolean soundsOn = true;
	public float soundsVolumeVal = 50.0f;

	// Clickable buttons
	final static int[] CLICKABLES = {
			R.id.button_accept_popup_invitation, R.id.button_decline_popup_invitation,
			R.id.button_invite_players, R.id.button_quick_game, R.id.button_see_invitations,
			R.id.button_sign_in, R.id.button_sign_out
	};

	/**
	 * Product keys of the three coin packs, added in onCreate in low, medium, high order.
	 */
	public ArrayList<String> skuList = new ArrayList<>();

	public SoundsUtil soundsUtil;

	/**
	 * Created lazily by initWakeLock the first time the game screen is shown.
	 */
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	/**
	 * Game logic for the match; it receives every real-time message, peer-loss notice and card
	 * throw from this activity.
	 */
	MultiPlayerGamePlay gamePlay = null;

	private final Object mLock = new Object();

	/**
	 * Set when an ad finishes loading and cleared when one closes; onResume resumes the ad only
	 * while it is true.
	 */
	public boolean rewardedAdLoaded = false;

	/**
	 * Set by onRewarded and consumed by onRewardedVideoAdClosed, which shows the reward dialog
	 * only when it is true.
	 */
	public boolean adRewarded = false;

	/**
	 * Reward paired with adRewarded; read for the dialog text, then set to null.
	 */
	RewardItem rewardItem = null;

	// Seconds left in the current game.
	int mSecondsLeft = -1;

	// Score of other participants. We update this as we receive their scores
	// from the network.
	Map<String, Integer> mParticipantScore = new HashMap<>();

	// Participants who sent us their final score.
	Set<String> mFinishedParticipants = new HashSet<>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.activity_multipl_real_time);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keeps this screen fix on
		keepScreenOn();

		skuList.add(getString(R.string.prod_coins_low_key));
		skuList.add(getString(R.string.prod_coins_medium_key));
		skuList.add(getString(R.string.prod_coins_high_key));

		// Ad setup is wrapped so a failure there leaves mRewardedVideoAd null instead of aborting
		// onCreate; the first ad is requested right away.
		try {
			MobileAds.initialize(this, getString(R.string.admob_app_id));
            
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(this);
            
			loadRewardedAd(null);
		} catch (Exception e) {
			log.error("Error getting package manager", e);
		}
        
        // The invitation extras are removed after being copied because restartActivity relaunches
        // this activity with this same intent; without the removal a restart would try to accept
        // the same invitation again.
        Intent i = getIntent();
        comingFrom = i.getStringExtra("comingFrom");
        extInvId = i.getStringExtra("inviteId");
        if(comingFrom != null && !comingFrom.isEmpty()) {
            i.removeExtra("comingFrom");
        }
        if(extInvId != null && !extInvId.isEmpty()) {
            i.removeExtra("inviteId");
        }

		// Sound settings saved by toggleMusicOnOff and toggleSoundsOnOff; both switches default to
		// on and the volumes default to the current field values.
		SharedPreferences sharedPref = this.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		if (sharedPref != null) {
			musicOn = sharedPref.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", true);
			musicVolumeVal = sharedPref.getFloat("com.brilenia.clubs.MUSIC.VOL.PREFERENCE", musicVolumeVal);

			soundsOn = sharedPref.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", true);
			soundsVolumeVal = sharedPref.getFloat("com.brilenia.clubs.SOUNDS.VOL.PREFERENCE", soundsVolumeVal);
		}

		soundsUtil = new SoundsUtil(this, musicOn, musicVolumeVal, soundsOn, soundsVolumeVal);
		soundsUtil.playBgSound();

		// gamePlay must exist before any room callback, because onLeftRoom, onPeerLeft,
		// onPeersDisconnected and onRealTimeMessageReceived call it without a null check.
		gamePlay = new MultiPlayerGamePlay(this);
		gamePlay.initialize();

		// Create the client used to sign in.
		mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

		// The client is only built here; onStart connects it, and the result comes back through
		// onConnected or onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();

		// Created after gamePlay and the API client; onConnected and the click handlers consult it
		// through canPlayMultiplayer.
		mBillUtil = new ActivityInappBillUtil(this, ActivityInappBillUtil.START_APP_METTHOD);
	}

	/**
	 * Attaches the menu click listeners only once the inventory is supplied, so the CLICKABLES
	 * buttons ignore taps until this is called.
	 */
	public void postOnCreate(Inventory inventory) {
		log.debug("[postOnCreate] " + "INIT");
		try {
			this.inventory = inventory;
			// Set up our OnClickListeners
			for (int clickable : CLICKABLES) {
				findViewById(clickable).setOnClickListener(this);
			}
		} finally {
			log.debug("[postOnCreate] " + "END");
		}
	}

    @Override
	public void onClick(View v) {
		// Accept, invite, quick game and inbox are each gated by canPlayMultiplayer; decline,
		// sign-in and sign-out are not.
		switch (v.getId()) {
			case R.id.button_accept_popup_invitation:
				// user wants to accept the invitation shown on the invitation popup
				// (the one we got through the OnInvitationReceivedListener).
                if (mBillUtil.canPlayMultiplayer()) {
                    acceptInviteToRoom(mIncomingInvitationId);
                    // The id is cleared only after a successful accept, so later screen switches
                    // stop showing the popup; if multiplayer is not allowed the popup stays
                    // pending.
                    mIncomingInvitationId = null;
                }
                break;
			case R.id.button_decline_popup_invitation:
				// user wants to decline the invitation shown on the invitation
				// popup (the one we got through the OnInvitationReceivedListener).
                declineInvitationToRoom(mIncomingInvitationId);
                mIncomingInvitationId = null;
                break;
			case R.id.button_invite_players:
				// player wants to invite his friends to play
				if (mBillUtil.canPlayMultiplayer()) {
					// A minimum and maximum of one opponent, so the picker offers exactly one
					// other player.
					Intent selIntent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 1, 1);
					switchToScreen(R.id.screen_wait);
					startActivityForResult(selIntent, RC_SELECT_PLAYERS);
				}
                break;
			case R.id.button_quick_game:
				// user wants to play against a random opponent right now
                if (mBillUtil.canPlayMultiplayer()) {
                    startQuickGame();
                }
                break;
			case R.id.button_see_invitations:
				// user wants to see his invitations
                if (mBillUtil.canPlayMultiplayer()) {
                    Intent i = Games.Invitations.getInvitationInboxIntent(mGoogleApiClient);
                    switchToScreen(R.id.screen_wait);
                    startActivityForResult(i, RC_INVITATION_INBOX);
                }
                break;
			case R.id.button_sign_in:
                // start the sign-in flow
                if (!BaseGameUtils.verifySampleSetup(this, R.string.app_id)) {
                    log.warn("*** Warning: setup problems detected. Sign in may not work!");
                }

                log.debug("Sign-in button clicked");
                mSignInClicked = true;
                // Connecting drives the rest: onConnected shows the main screen, or
                // onConnectionFailed starts a resolution because mSignInClicked is now true.
                mGoogleApiClient.connect();
                break;
			case R.id.button_sign_out: {
				// sign out.
				log.debug("Sign-out button clicked");
				mSignInClicked = false;
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				switchToScreen(R.id.screen_sign_in);
			}
			break;
		}
	}

	// Starts a new game with a random opponent
	void startQuickGame() {
		// quick-start a game with 1 randomly selected opponent
		int minOpponents = 1;
		int maxOpponents = 1;
		int gameVariant = 0; // 0 is all variants
		// Criteria of one to one auto-matched opponents with variant 0 give a two-player room
		// matched across any variant.
		Bundle autoMatchCriteria =
				RoomConfig.createAutoMatchCriteria(
						minOpponents, maxOpponents, gameVariant);
		switchToScreen(R.id.screen_wait);
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		// Game state is reset before the room exists, so scores and roomCreatorId from a previous
		// match cannot carry into this one.
		keepScreenOn();
		resetGameVars();
		mRoomConfig = rtmConfigBuilder.build();
		// Creation is asynchronous; onRoomCreated continues the flow by saving the room id and
		// opening the waiting room.
		Games.RealTimeMultiplayer.create(mGoogleApiClient, mRoomConfig);
	}

	void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void stopKeepingScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The View parameter is ignored; onCreate and onRewardedVideoAdClosed pass null. It does
	 * nothing before the ad instance exists.
	 */
	public void loadRewardedAd(View view) {
		log.debug("Loading rewarded ad...");
		if (mRewardedVideoAd == null) {
			log.warn("mRewardedVideoAd null! returning...");
			return;
		}

		mRewardedVideoAd.loadAd(getString(R.string.interstital_premio_ad_unit_id),
				new AdRequest.Builder().build());
	}

	/**
	 * Shows the ad only once it has loaded; otherwise the call does nothing.
	 */
	public void showRewardedAd(View view) {
		if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
			mRewardedVideoAd.show();
		}
	}

	/**
	 * Shows one entry of SCREENS and hides the others, hides the menu frame and holds a wake lock
	 * only on the game screen, and decides whether the invitation popup is visible. Example: with
	 * an invitation pending and mMultiplayer true, switching to screen_wait hides the popup while
	 * switching to screen_main shows it.
	 */
	public void switchToScreen(int screenId) {
		// make the requested screen visible; hide all others.
		for (int id : SCREENS) {
			findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
		}
		mCurScreen = screenId;

		if (mCurScreen == R.id.screen_game) {
			findViewById(R.id.menuFrame).setVisibility(View.GONE);
			requireWakeLock();
		} else {
			findViewById(R.id.menuFrame).setVisibility(View.VISIBLE);
			releaseWakeLock();
		}

		// should we show the invitation popup?
		boolean showInvPopup;
		if (mIncomingInvitationId == null) {
			// no invitation, so no popup
			showInvPopup = false;
		} else if (mMultiplayer) {
			// if in multiplayer, only show invitation on main screen
			showInvPopup = (mCurScreen == R.id.screen_main);
		} else {
			// single-player: show on main screen and gameplay screen
			showInvPopup = (mCurScreen == R.id.screen_main || mCurScreen == R.id.screen_game);
		}
		findViewById(R.id.invitation_popup).setVisibility(showInvPopup ? View.VISIBLE : View.GONE);
	}

	// Switches to the main screen or the sign-in screen depending on the connection state
	void switchToMainScreen() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			switchToScreen(R.id.screen_main);
		} else {
			switchToScreen(R.id.screen_sign_in);
		}
	}

	/**
	 * A partial wake lock keeps the CPU running; the screen itself is kept on through
	 * FLAG_KEEP_SCREEN_ON.
	 */
	private void initWakeLock() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Clubs:TagForMultiplayerActivity");
	}

	/**
	 * Releasing first keeps the lock at a single hold: wake locks are reference counted by
	 * default, so two acquires from repeated switches to the game screen would need two releases.
	 */
	private void requireWakeLock() {
		if (wakeLock == null) {
			initWakeLock();
		}
		releaseWakeLock();
		wakeLock.acquire();
	}

	/**
	 * Releasing a reference-counted lock that is not held throws a RuntimeException; it is caught
	 * and logged because every switch to a non-game screen calls this whether or not the lock is
	 * held.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (Exception e) {
                log.error(e.getMessage());
			}
		}
	}

	// Handle the result of an intent. In this case,
	// we are waiting for the user to select a play or invite their friends
	// to play the game and when we come back, that's where handle it.
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Routes each request code back to its flow: sign-in resolution, player picker, invitation
		// inbox and waiting room.
		switch (requestCode) {
			case RC_SIGN_IN:
				log.debug("onActivityResult with requestCode == RC_SIGN_IN, responseCode="
						+ resultCode + ", intent=" + intent);
				// Both flags are cleared so a later failure can start a new resolution; RESULT_OK
				// reconnects, and any other code shows an error.
				mSignInClicked = false;
				mResolvingConnectionFailure = false;
				if (resultCode == RESULT_OK) {
					mGoogleApiClient.connect();
				} else {
					BaseGameUtils.showActivityResultError(this,
							requestCode, resultCode, R.string.signin_other_error);
				}
				break;
			case RC_SELECT_PLAYERS:
				handleSelectPlayersResult(resultCode, intent);
				break;
			case RC_INVITATION_INBOX:
				handleInvitationInboxResult(resultCode, intent);
				break;
			case RC_WAITING_ROOM:
				// we got the result from the "waiting room" UI.
				if (resultCode == Activity.RESULT_OK) {
					// ready to start playing
					log.debug("Starting game (waiting room returned OK).");
					// The waiting room returns OK once MIN_PLAYERS participants are connected;
					// only then are roles chosen and the game started.
					startPlayersAndGame();
                } else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
					// player indicated that they want to leave the room
					log.debug("player indicated that they want to leave the room.");
					// The room is left and the activity relaunched, giving a fresh menu state.
					leaveRoom();
                    restartActivity();
                } else if (resultCode == Activity.RESULT_CANCELED) {
					// Dialog was cancelled (user pressed back key, for instance). In our game,
					// this means leaving the room too.
					log.debug("Dialog was cancelled (user pressed back key, for instance)");
					leaveRoom();
                    restartActivity();
                } else {
					// Any other code only logs, leaving the room joined.
					log.debug("I don't know wat to do I leave the room? responseCode: " + resultCode);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Handle the result from select players UI in multiplayer game.
	private void handleSelectPlayersResult(int response, Intent data) {
		// A cancelled picker returns to the main or sign-in screen without creating a room.
		if (response != Activity.RESULT_OK) {
			log.warn("*** select players UI cancelled, " + response);
			switchToMainScreen();
			return;
		}

		log.debug("Select players UI succeeded.");

		// get the invitee list
		final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
		log.debug("Invitee count: " + invitees.size());

		// get the automatch criteria
		Bundle autoMatchCriteria = null;
		// Missing extras default to MIN_PLAYERS and MAX_PLAYERS, giving criteria of 2 to 2
		// auto-matched players; when the picker returns 0 for both, no criteria are set and only
		// the invitees are asked.
		int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, MIN_PLAYERS);
		int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, MAX_PLAYERS);
		if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
			autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			log.debug("Automatch criteria: " + autoMatchCriteria);
		}

		// create the room
		log.debug("Creating room...");
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.addPlayersToInvite(invitees);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		if (autoMatchCriteria != null) {
			rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		}
		switchToScreen(R.id.screen_wait);
		keepScreenOn();
		resetGameVars();
		// As in startQuickGame, state is reset before the asynchronous create, and onRoomCreated
		// follows.
		mRoomConfig = rtmConfigBuilder.build();
		Games.RealTimeMultiplayer.create(mGoogleApiClient, mRoomConfig);
		log.debug("Room created, waiting for it to be ready...");
	}

	/**
	 * On OK, the chosen invitation is read from the EXTRA_INVITATION parcelable and joined the
	 * same way as a popup invitation.
	 */
	private void handleInvitationInboxResult(int response, Intent data) {
		if (response != Activity.RESULT_OK) {
			log.warn("*** invitation inbox UI cancelled, " + response);
			switchToMainScreen();
			return;
		}

		log.debug("Invitation inbox UI succeeded.");
		Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

		acceptInviteToRoom(inv.getInvitationId());
	}

	// Accept the given invitation.
	private void acceptInviteToRoom(String invId) {
		// accept invitation
		log.debug("Accepting invitation: " + invId);
		// Joining instead of creating means the next callback is onJoinedRoom, which opens the
		// same waiting room; the listeners must be set here too, or messages and status updates
		// for this room would not reach this activity.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		roomConfigBuilder.setInvitationIdToAccept(invId)
				.setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);
		switchToScreen(R.id.screen_wait);
		keepScreenOn();
		resetGameVars();
		mRoomConfig = roomConfigBuilder.build();
		Games.RealTimeMultiplayer.join(mGoogleApiClient, mRoomConfig);
	}

    /**
     * Declines through the API and hides the popup directly; the caller clears
     * mIncomingInvitationId.
     */
    private void declineInvitationToRoom(String invId) {
        log.debug("[declineInvitationToRoom] " + "INIT");
        try {
            Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient, invId);
            findViewById(R.id.invitation_popup).setVisibility(View.GONE);
        } finally {
            log.debug("[declineInvitationToRoom] " + "END");
        }
	}

	@Override
	public void onRestart() {
		log.debug("[onRestart] " + "INIT");
		try {
			// The screen-on flag is re-applied only during a match.
			if (mPlaying) {
				keepScreenOn();
			}
			super.onRestart();
		} finally {
			log.debug("[onRestart] " + "END");
		}
	}

	@Override
	public void onResume() {
		log.debug("[onResume] " + "INIT");
		try {
			// Sound preferences are read again on every resume so changes made elsewhere take
			// effect; they are then pushed into soundsUtil and background music restarts.
			SharedPreferences sharedPref = this.getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			if (sharedPref != null) {
				musicOn = sharedPref.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", true);
				musicVolumeVal = sharedPref.getFloat("com.brilenia.clubs.MUSIC.VOL.PREFERENCE", musicVolumeVal);

				soundsOn = sharedPref.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", true);
				soundsVolumeVal = sharedPref.getFloat("com.brilenia.clubs.SOUNDS.VOL.PREFERENCE", soundsVolumeVal);
			}
			if (soundsUtil != null) {
				soundsUtil.setBgSoundOn(musicOn);
				soundsUtil.setBgVolLevel(musicVolumeVal);

				soundsUtil.setEffSoundsOn(soundsOn);
				soundsUtil.setEffVolLevel(soundsVolumeVal);

				soundsUtil.playBgSound();
			}
            super.onResume();
            // The ad is resumed after super.onResume, and only while one is loaded.
            if (mRewardedVideoAd != null && rewardedAdLoaded) {
                mRewardedVideoAd.resume(this);
            }
		} finally {
			log.debug("[onResume] " + "END");
		}
	}

	@Override
	public void onPause() {
		log.debug("[onPause] " + "INIT");
		try {
			if (soundsUtil != null) {
				soundsUtil.pauseBgSound();
			}
			if (mRewardedVideoAd != null) {
				mRewardedVideoAd.pause(this);
			}
			super.onPause();
		} finally {
			log.debug("[onPause] " + "END");
		}
	}

	@Override
	public void onStop() {
		log.debug("**** got onStop");

		if (soundsUtil != null) {
			soundsUtil.stopPlayingBgSound();
		}

		// if not playing, leave the room
		if (!mPlaying) {
			leaveRoom();

			// update gui to reflect new state
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				switchToScreen(R.id.screen_wait);
			} else {
				switchToScreen(R.id.screen_sign_in);
			}
		}

		super.onStop();
	}

	/**
	 * Shows the wait screen first; if the client is already connected the right screen is chosen
	 * here, otherwise connect() leads to onConnected or onConnectionFailed, which choose it.
	 */
	@Override
	public void onStart() {
		// show the wait screen while checking the connection
		switchToScreen(R.id.screen_wait);

		// Check if the client is already connected
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			log.warn("GameHelper: client was already connected on onStart()");
			if (mPlaying) {
				switchToScreen(R.id.screen_game);
			} else {
				switchToMainScreen();
			}
		} else {
			// Try to connect the client on start
			log.debug("Connecting client.");
			mGoogleApiClient.connect();
		}

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		log.debug("[onDestroy] " + "INIT");
		// The room is left and the screen-on flag cleared before super.onDestroy; billing cleanup
		// runs after it.
		try {
			leaveRoom();
			if (mRewardedVideoAd != null) {
				mRewardedVideoAd.destroy(this);
			}
			stopKeepingScreenOn();
			super.onDestroy();

			if (mBillUtil != null) {
				mBillUtil.onDestroyBillOperations();
			}
		} finally {
			log.debug("[onDestroy] " + "END");
		}
	}

	/**
	 * Drops both clients; switchToMainScreen then picks the sign-in screen unless mGoogleApiClient
	 * still reports connected.
	 */
	public void onDisconnected() {
		log.debug("onDisconnected()");
		mRealTimeMultiplayerClient = null;
		mInvitationsClient = null;
		switchToMainScreen();
	}

	// Leave the room
	void leaveRoom() {
		log.debug("Leaving room.");
		// Play stops and the clock is zeroed before the asynchronous leave, so callbacks arriving
		// in between see no active match.
		mPlaying = false;
		mSecondsLeft = 0;
		if (mRoomId != null) {
			log.debug("Inside if mRoomId != null. Leaving room.");
			switchToScreen(R.id.screen_wait);

			// Leaving is asynchronous; onLeftRoom later shows the main screen and submits points.
			// The ids are cleared right away, so a second call only switches screens.
			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);

			room = null;
			mRoomId = null;
		} else {
			switchToMainScreen();
		}
	}

	// Show the waiting room UI to track the progress of other players as they enter the
	// room and get connected.
	void showWaitingRoom(Room room) {
		// MIN_PLAYERS (2) is the number of connected participants the waiting room needs before it
		// can return OK.
		Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGoogleApiClient, room, MIN_PLAYERS);
		startActivityForResult(i, RC_WAITING_ROOM);
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		// We got an invitation to play a game! So, store it in mIncomingInvitationId
		// and show the popup on the screen.
		mIncomingInvitationId = invitation.getInvitationId();
		((TextView) findViewById(R.id.incoming_invitation_text)).setText(invitation.getInviter().getDisplayName() + " " + getString(R.string.is_inviting_you));
		// Re-applying the current screen re-runs the popup rule in switchToScreen; in multiplayer
		// mode the popup appears only on the main screen.
		switchToScreen(mCurScreen); // This will show the invitation popup
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		// Only the invitation being shown is dropped; removal of any other id is ignored.
		if (mIncomingInvitationId != null && mIncomingInvitationId.equals(invitationId)) {
			mIncomingInvitationId = null;
			switchToScreen(mCurScreen); // This will hide the invitation popup
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		log.debug("onConnected() called. Sign in successful!");
		log.debug("Sign-in succeeded.");

		// The profile header is filled first and the invitation listener registered next; at most
		// one invitation is accepted before the main screen would be shown.
		setMultiplayerProfileInfo();

		// register listener so we are notified if we receive an invitation to play
		// while we are in the game
		Games.Invitations.registerInvitationListener(mGoogleApiClient, this);

		// An invitation passed in from outside takes priority over one in the connection hint.
		// While billing data is loading it is parked with setInvitePending, and acceptInvitePosted
		// accepts a parked id; otherwise it is accepted now, or dropped when multiplayer is not
		// allowed.
		if (comingFrom != null && comingFrom.equals("inviteFromExt")) {
            if (extInvId != null && !extInvId.isEmpty()) {
                log.debug("onConnected: invite from external!");
                if (mBillUtil != null && mBillUtil.loadDataCalled) {
                    mBillUtil.setInvitePending(extInvId);
                } else if (mBillUtil.canPlayMultiplayer()) {
                    acceptInviteToRoom(extInvId);
                    comingFrom = null;
                    extInvId = null;
                } else {
                    comingFrom = null;
                    extInvId = null;
                    switchToMainScreen();
                }
                return;
            }
        }

		if (connectionHint != null) {
			log.debug("onConnected: connection hint provided. Checking for invite.");
			// An invitation in the connection hint is accepted directly when allowed; the return
			// keeps the final switchToMainScreen from replacing the wait screen after an accept.
			Invitation inv = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
			if (inv != null && inv.getInvitationId() != null) {
				log.debug("onConnected: connection hint has a room invite!");
                if (mBillUtil.canPlayMultiplayer()) {
                    acceptInviteToRoom(inv.getInvitationId());
                } else {
                    switchToMainScreen();
                }
                return;
			}
		}

        switchToMainScreen();
	}

	// Accepts an invitation that was left pending while the billing data was loading
	public void acceptInvitePosted(String extInvId) {
		log.debug("[acceptInvitePosted] " + "INIT");
		try {
			// The multiplayer gate is checked again here; on success both external-invite fields
			// are cleared so a reconnect cannot accept the id twice (the parameter shadows the
			// field, hence this.extInvId).
			if (!mBillUtil.canPlayMultiplayer()) {
				switchToMainScreen();
				return;
			}

			acceptInviteToRoom(extInvId);
			comingFrom = null;
			this.extInvId = null;
		} finally {
			log.debug("[acceptInvitePosted] " + "END");
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		log.debug("onConnectionSuspended() called. Trying to reconnect.");
		// A suspended connection is reconnected at once; the screen is left as it is.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		log.debug("onConnectionFailed() called, result: " + connectionResult);

		if (mResolvingConnectionFailure) {
			log.debug("onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// A resolution is tried only on the first automatic attempt or after a sign-in click, and
		// both flags are cleared so a repeated failure just shows the sign-in screen. The flag
		// stores the result of resolveConnectionFailure, which blocks re-entry until RC_SIGN_IN
		// returns.
		if (mSignInClicked || mAutoStartSignInFlow) {
			mAutoStartSignInFlow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this,
					mGoogleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.signin_other_error));
		}

		switchToScreen(R.id.screen_sign_in);
	}

	@Override
	public void onConnectedToRoom(Room room) {
		log.debug("onConnectedToRoom.");
		//get participants and my ID:
		this.room = room;
		mRoomId = room.getRoomId();
		mParticipants = room.getParticipants();
		// mMyId is this player's participant id in the room, not the player id; isServer and
		// gamePlay compare participant ids.
		mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));

		// print out the room and participant ids (for debug purposes)
		log.debug("Room ID: " + mRoomId);
		log.debug("My ID " + mMyId);
		log.debug("<< CONNECTED TO ROOM>>");
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		// we have left the room; return to main screen.
		log.debug("onLeftRoom, code " + statusCode);
		// Points go to the leaderboard after every room leave, including leaves after errors.
		switchToMainScreen();
		gamePlay.sendPointsToLeaderboard();
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		// leave the room
		leaveRoom();

		// show error message and return to main screen
		this.room = null;
		// The ids are cleared again after leaveRoom; the message dialog then restarts the activity
		// after 4 seconds.
		mRoomId = null;
		showDisconnectedMessage();
	}

	void showGameError() {
		showGameMessage(getString(R.string.game_problem));
	}

	void showDisconnectedMessage() {
		showGameMessage(getString(R.string.you_are_disconnected));
	}

	void showGameMessage(final String text) {
		try {
			// The dialog stays up for 4000 ms before the activity restarts; if the restart throws,
			// the main or sign-in screen is shown instead. If building or showing the dialog
			// fails, the failure is only logged and no restart is scheduled.
			final Dialog dialog = BaseGameUtils.makeSimpleDialog(this, text);
			try {
				dialog.show();

				// restart the activity after a fixed delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							restartActivity();
						} catch (Exception e) {
							log.warn("[showGameMessage] " + text, e);
							switchToMainScreen();
						}
					}
				}, 4000);
			} catch (Exception e) {
				log.error("[showGameMessage]", e);
			}
		} catch (Exception e) {
			log.error("[showGameMessage]", e);
		}
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		log.debug("onRoomCreated("+statusCode+", "+room+")");
		// A failed creation shows the error dialog, which restarts the activity.
		if (statusCode != GamesCallbackStatusCodes.OK) {
			log.error("*** Error: onRoomCreated, status " + statusCode);
			showGameError();
			return;
		}
        
        // Only the creating side reaches this callback; a joining side goes through onJoinedRoom
        // and keeps roomCreatorId null.
        roomCreatorId = room.getCreatorId();

		// save room ID so we can leave cleanly before the game starts.
		mRoomId = room.getRoomId();

		// show the waiting room UI
		showWaitingRoom(room);
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		log.debug("onRoomConnected("+statusCode+", "+room+")");
		if (statusCode != GamesCallbackStatusCodes.OK) {
			log.error("*** Error: onRoomConnected, status " + statusCode);
			showGameError();
			return;
		}
		// Called once all peers are connected; updateRoom then moves to the game screen when two
		// participants are connected.
		updateRoom(room);
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		log.debug("onJoinedRoom("+statusCode+", "+room+")");
		// mRoomId is not saved on this path; it is set later by onConnectedToRoom.
		if (statusCode != GamesCallbackStatusCodes.OK) {
			log.error("*** Error: onJoinedRoom, status " + statusCode);
			showGameError();
			return;
		}

		// show the waiting room UI
		showWaitingRoom(room);
	}

	// We treat most of the room update callbacks in the same way: we update our list of
	// participants and update the display.
	@Override
	public void onPeerDeclined(Room room, List<String> peers) {
        log.debug("[onPeerDeclined] " + "room: " + room + " | arg1: "+ peers);
		updateRoom(room);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peers) {
        log.debug("[onPeerInvitedToRoom] " + "room: " + room + " | arg1: "+ peers);
		updateRoom(room);
	}

	@Override
	public void onP2PDisconnected(String participant) {
        // Peer-to-peer link changes are only logged; the room-level callbacks drive screen state.
        log.debug("[onP2PDisconnected] " + "participant: " + participant);
	}

	@Override
	public void onP2PConnected(String participant) {
        log.debug("[onP2PConnected] " + "participant: " + participant);
	}

	@Override
	public void onPeerJoined(Room room, List<String> peers) {
        log.debug("[onPeerJoined] " + "room: " + room + " | arg1: " + peers);
		updateRoom(room);
	}

	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        log.debug("[onPeerLeft] " + "room: " + room + " | peersWhoLeft: "+ peersWhoLeft);
		// The departure message is shown before updateRoom, which may schedule quitGame when fewer
		// than two participants remain connected during play.
		gamePlay.onPeerLeftShowMessage(room, peersWhoLeft);
		updateRoom(room);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
        log.debug("[onRoomAutoMatching] " + "room: " + room);
		updateRoom(room);
	}

	@Override
	public void onRoomConnecting(Room room) {
        log.debug("[onRoomConnecting] " + "room: " + room);
		updateRoom(room);
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
        log.debug("[onPeersConnected] " + "room: " + room + " | peers: "+ peers);
		updateRoom(room);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
        log.debug("[onPeersDisconnected] " + "room: " + room + " | peers: "+ peers);
		gamePlay.onPeerLeftShowMessage(room, peers);
		updateRoom(room);
	}

	void updateRoom(Room room) {
		log.debug("updating room");
		// A null room keeps the last participant list.
		if (room != null) {
			mParticipants = room.getParticipants();
		}
		if (mParticipants != null) {
			// Check if connected players are two
			int connectedPlayers = 0;
			for (Participant p : mParticipants) {
				// Counts participants that are connected and not STATUS_LEFT, this player
				// included. Example: two connected participants give 2 ≥ MIN_PLAYERS and switch to
				// the game screen; if one leaves during play the count is 1 and
				// notEnoughParticipants runs.
				if (p.isConnectedToRoom() && p.getStatus() != Participant.STATUS_LEFT) connectedPlayers++;
			}
            log.debug("connectedPlayers: " + connectedPlayers);
			if (connectedPlayers >= MIN_PLAYERS) {
				if (mCurScreen != R.id.screen_game) {
                    switchToScreen(R.id.screen_game);
                }
			} else if (mPlaying && connectedPlayers < MIN_PLAYERS) {
				notEnoughParticipants();
			}
		}
	}

	public void notEnoughParticipants() {
        log.debug("[notEnoughParticipants] " + "INIT");
        try {
            log.debug("[notEnoughParticipants] "+ "TODO exit from the game and show message...");
            // quitGame runs 4000 ms later on this thread's Looper; it acts only on the game or
            // wait screen, so once one call has switched to the main screen, further calls do
            // nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        quitGame(null);
                    } catch (Exception e) {
                        log.warn("[notEnoughParticipants] run error in dismiss dialog", e);
                    }
                }
            }, 4000);
        } finally {
            log.debug("[notEnoughParticipants] " + "END");
        }
	}

	/**
	 * Called before every create or join, so each room starts with a full clock, a zero score,
	 * empty score tables and no initiator role.
	 */
	void resetGameVars() {
		mSecondsLeft = GAME_DURATION;
		mScore = 0;
		mParticipantScore.clear();
		mFinishedParticipants.clear();
        roomCreatorId = null;
        amITheInitiator = false;
	}

	/**
	 * This player's score, zeroed by resetGameVars.
	 */
	int mScore = 0;

	public void quitGame(View v) {
        log.debug("[quitGame] " + "INIT");
        try {
            // Only the game or wait screen counts as being in a room; on any other screen the call
            // does nothing.
            if (mCurScreen == R.id.screen_game || mCurScreen == R.id.screen_wait) {
                leaveRoom();
                switchToScreen(R.id.screen_main);
                restartActivity();
            }
        } finally {
            log.debug("[quitGame] " +  "END");
        }
	}

	// Called when we receive a real-time message from the network; the game play handles it.
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		log.debug("message recived. processing it...");
        try {
            // Each message goes to gamePlay with the current room context; a
            // NotEnoughPlayersException from it schedules the same delayed quit as a lost peer.
            gamePlay.processMessageReceived(message, mMyId, mGoogleApiClient, mRoomId, mParticipants);
        } catch (NotEnoughPlayersException e) {
            log.error(e.getMessage(), e);
            notEnoughParticipants();
        }
	}

	/**
	 * Picks the initiator by participant id: it returns false as soon as a connected participant
	 * with STATUS_JOINED has an id that sorts before mMyId, so the participant whose id sorts
	 * first returns true. The counter starts at MIN_PLAYERS and drops by one for each disconnected
	 * participant, so the first disconnected one found schedules notEnoughParticipants and returns
	 * false. Example: ids "a" and "b" with mMyId "b" give false; with mMyId "a", "b" sorts after
	 * and the own id compares equal, so the result is true.
	 */
	public boolean isServer() {
        int connectedPlayers = MIN_PLAYERS;
        for (Participant p : mParticipants) {
            if (!p.isConnectedToRoom()) {
                connectedPlayers--;
            }
            if (connectedPlayers < MIN_PLAYERS) {
                notEnoughParticipants();
                return false;
            }
            if (p.isConnectedToRoom() && p.getStatus() == Participant.STATUS_JOINED &&
                p.getStatus() != Participant.STATUS_UNRESPONSIVE && p.getParticipantId().compareTo(mMyId) < 0) {
                log.debug("[isServer] " + "false");
                return false;
            }
        }

        log.debug("[isServer] " + "true");

        return true;
	}

	@Override
	public void onBackPressed() {
		// On the main screen, back exits at once; elsewhere a yes/no dialog asks first. Yes during
		// a match leaves the room and restarts the activity; yes on any other screen finishes it.
		if (mCurScreen == R.id.screen_main) {
			finish();
			return;
		}

		final Dialog dialog = Utilities.prepareYesNoPopup(this, getString(R.string.exitConfirmMsg));
		ImageView koImage = (ImageView) dialog.findViewById(R.id.ko_image);
		ImageView okImage = (ImageView) dialog.findViewById(R.id.ok_image);
		koImage.setVisibility(View.VISIBLE);
		okImage.setVisibility(View.VISIBLE);
		koImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		okImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurScreen == R.id.screen_game) {
					leaveRoom();
					switchToScreen(R.id.screen_main);
					dialog.dismiss();
					restartActivity();
				} else {
					dialog.dismiss();
					finish();
				}
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			log.error("[showGameMessage]", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

    private void restartActivity() {
		// The isFinishing check turns a second restart request, for example from a delayed message
		// plus a quit, into a no-op. The chronometer is stopped before finish, and the same
		// intent, already stripped of its invitation extras in onCreate, starts the new instance.
		if (isFinishing()) {
			return;
		}
		if (gamePlay != null) gamePlay.stopChronometer();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public GoogleApiClient getMGoogleApiClient() {
		return mGoogleApiClient;
	}

	public void openShopCart(View v) {
        log.debug("[openShopCart] " + "INIT");
        try {
            mBillUtil.initCoinsShop(getString(R.string.coins_shop_title));
        } finally {
            log.debug("[openShopCart] " + "END");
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

	@Override
	public void onRewardedVideoAdClosed() {
		log.debug("rewarded video ad closed");
		// Each closed ad immediately triggers loading the next one for a later showRewardedAd.
		rewardedAdLoaded = false;
		loadRewardedAd(null);

		// onRewarded sets adRewarded and rewardItem; the dialog appears here, after the ad closes,
		// with only the OK image visible, and both values are reset so the next ad starts clean.
		if (adRewarded) {
			adRewarded = false;

			final Dialog dialog = Utilities.prepareYesNoPopup(this, getString(R.string.adRewardedMsg) + " "
					+ rewardItem.getAmount() + " " + rewardItem.getType() + ".");
			ImageView koImage = (ImageView) dialog.findViewById(R.id.ko_image);
			ImageView okImage = (ImageView) dialog.findViewById(R.id.ok_image);
			koImage.setVisibility(View.INVISIBLE);
			okImage.setVisibility(View.VISIBLE);
			okImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
			rewardItem = null;
		}
	}

	@Override
	public void onRewardedVideoCompleted() {
		log.debug("rewarded video ad completed");
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		log.debug("rewarded");
		adRewarded = true;
		this.rewardItem = rewardItem;

		// Coins are credited as soon as the reward arrives, before the ad closes and the dialog
		// appears.
		mBillUtil.addToCoins(rewardItem.getAmount());
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		log.debug("rewarded video ad left application");
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		log.debug("rewarded video ad failed to load: " + errorCode);
	}

    public void setMultiplayerProfileInfo() {
        log.debug("[setMultiplayerProfileInfo] " + "INIT");
        final MultiplRealTimeActivity infoActivity = this;
        try {
            // The header stays hidden unless the client is connected; then the name, click-through
            // and icon are filled in. The icon loads asynchronously, and the image view is hidden
            // when no drawable comes back.
            findViewById(R.id.mlpl_profile_info).setVisibility(View.INVISIBLE);
            // load user data
            if (getMGoogleApiClient().isConnected()) {
                findViewById(R.id.mlpl_profile_info).setVisibility(View.VISIBLE);               
                Player player = Games.Players.getCurrentPlayer(getMGoogleApiClient());
                String name = player.getDisplayName();
                ((TextView) findViewById(R.id.mlpl_profile_id)).setText(name);
                Uri imageUri = player.getIconImageUri();
                findViewById(R.id.mlpl_profile_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoActivity.openPlayServicesGame(v);
                    }
                });
                ImageManager.create(this).loadImage(
                    new ImageManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                            try {
                                if (drawable == null) {
                                    infoActivity.findViewById(R.id.mlpl_profile_image).setVisibility(View.GONE);
                                } else {
                                    log.debug("ImageManager.OnImageLoadedListener:" +
                                            "[onImageLoaded]" + "drawable is not null");
                                    ((ImageView) infoActivity.findViewById(R.id.mlpl_profile_image)).setImageDrawable(drawable);
                                    infoActivity.findViewById(R.id.mlpl_profile_image).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                log.error("onImageLoaded", e);
                            }
                        }
                    }, imageUri);
            }
        } finally {
            log.debug("[setMultiplayerProfileInfo] " + "END");
        }
    }

    /**
     * Opens the main screen of the Play Games app by explicit component, passing the current
     * player id and game as extras.
     */
    public void openPlayServicesGame(View v) {
        log.debug("[openPlayServicesGame] " + "INIT");
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent
                (new ComponentName("com.google.android.play.games", "com.google.android.gms.games.ui.destination.main.MainActivity"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.google.android.gms.games.ACCOUNT_KEY",
                    Games.Players.getCurrentPlayerId(mGoogleApiClient));
            intent.putExtra("com.google.android.gms.games.GAME", Games.GamesMetadata.getCurrentGame(mGoogleApiClient));
            startActivity(intent);
        } finally {
            log.debug("[openPlayServicesGame] " + "END");
        }
    }

    private void startPlayersAndGame() {
		log.debug("[startPlayersAndGame] " + "INIT");
		try {
            // Returns early during a match or before onConnectedToRoom has filled mParticipants,
            // so a repeated waiting-room result cannot start a second game.
            if (mPlaying) return;
            if (mParticipants == null || mParticipants.isEmpty()) return;
            switchToScreen(R.id.screen_wait);
            
            log.debug("[startPlayersAndGame] " +
                "setting amITheInitiator mMyId: " + mMyId + " roomCreatorId: " + roomCreatorId);

            // isServer chooses one initiator by participant id; only the initiator creates the
            // players and starts, and the other side does nothing more here.
            amITheInitiator = isServer();
            gamePlay.setIAmHandInitiator(amITheInitiator);
            
            log.debug("[startPlayersAndGame] " +
                "amITheInitiator: " + amITheInitiator);

            if (amITheInitiator) {
                gamePlay.createPlayersAndStart(mMyId, mGoogleApiClient, mRoomId, mParticipants);
            }
		} catch (NotEnoughPlayersException e) {
			log.error("[startPlayersAndGame] ", e);
            notEnoughParticipants();
        } finally {
            log.debug("[startPlayersAndGame] " + "END");
        }
	}

	/**
	 * Forwards the tapped view to gamePlay.
	 */
	public void throwCard(View v) {
		log.debug("[throwCard] " + "INIT");
		try {
			gamePlay.throwCard(v);
		} finally {
			log.debug("[throwCard] " + "END");
		}
	}

	/**
	 * Flips background music, refreshes the icons in gamePlay and saves the new value with
	 * commit(), which writes synchronously before returning.
	 */
	public void toggleMusicOnOff(View v) {
		log.debug("[toggleMusicOnOff] " + "INIT");
		try {
			if (musicOn) {
				musicOn = false;
				soundsUtil.setBgSoundOn(musicOn);
				soundsUtil.stopPlayingBgSound();
			} else {
				musicOn = true;
				soundsUtil.setBgSoundOn(musicOn);
				soundsUtil.playBgSound();
			}
			gamePlay.initMusicAndSoundsIcons();

			SharedPreferences.Editor editor = this.getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
			editor.putBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", musicOn);
			editor.commit();
		} finally {
			log.debug("[toggleMusicOnOff] " + "END");
		}
	}

	/**
	 * Turning effects off also stops any effect that is playing; only the on/off switch is saved
	 * here, not the volume.
	 */
	public void toggleSoundsOnOff(View v) {
		log.debug("[toggleSoundsOnOff] " + "INIT");
		try {
			if (soundsOn) {
				soundsOn = false;
				soundsUtil.stopPlayingEffSound();
			} else {
				soundsOn = true;
			}
			soundsUtil.setEffSoundsOn(soundsOn);
			gamePlay.initMusicAndSoundsIcons();

			SharedPreferences.Editor editor = this.getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
			editor.putBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", soundsOn);
			editor.commit();
		} finally {
			log.debug("[toggleSoundsOnOff] " + "END");
		}
	}
}
