/*
 * Runs the online two-player card table on top of GamePlay and keeps two devices in step by
 * exchanging pipe-delimited text messages through the Google Play Games real-time multiplayer API.
 * A handshake (F, then an R reply) builds the Player array and starts the game. After that, the
 * device flagged as initiator sends each player's hand, the center cards and the starter index,
 * and the other device rebuilds the same Game from those messages. During play, the local player's
 * throw is sent as a T message from nextPlayer. Incoming new-turn and throw messages are pushed
 * onto operationsQueue and replayed one at a time by a 300 ms polling runnable, which stays paused
 * until each replayed operation has finished. Turn chronometers, hand and game countdowns, the
 * score screen and the play-again dialogs are driven by Handler callbacks and share flags kept
 * here and in MultiplRealTimeActivity.
 */
package com.brilenia.clubs.multipl;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.brilenia.clubs.R;
import com.brilenia.clubs.containers.PointsContainer;
import com.brilenia.clubs.containers.SelectionContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.exception.NotEnoughPlayersException;
import com.brilenia.clubs.game.Game;
import com.brilenia.clubs.game.GamePlay;
import com.brilenia.clubs.game.Player;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.util.paint.RoundView;
import com.brilenia.clubs.multipl.vo.MessageContainerVo;
import com.brilenia.clubs.util.AnimationsUtil;
import com.brilenia.clubs.util.CardMovingMediatorImpl;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.view.RoundImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the ReliableMessageSentCallback passed to every sendReliableMessage call made in
 * sendRealiableMsgToPlayers.
 */
public class MultiPlayerGamePlay extends GamePlay implements RealTimeMultiplayer.ReliableMessageSentCallback{
	
	private static final LocalLog log = new LocalLog(MultiPlayerGamePlay.class);
	
	/**
	 * Regex form of the field separator, used with String.split; a pipe has to be escaped because
	 * split takes a regular expression. MESSAGE_DELIMITER is the literal pipe used when building
	 * messages.
	 */
	public static final String MESSAGE_SPLITTER = "\\|";
	public static final String MESSAGE_DELIMITER = "|";
	
	/**
	 * Separates the thrown card from the cards it gathered inside a T payload, for example
	 * c5!c2,c3,FINISH. An exclamation mark is not a regex metacharacter, so the same text works
	 * for both split and join.
	 */
	public static final String THROWN_GATHERED_MSG_SPLITTER = "!";
	public static final String THROWN_GATHERED_MSG_DIVIDER = "!";
	
	public static final String OPERATION_INIT_HEADER = "I";
	public static final String OPERATION_NEW_TURN_AND_CENTER_CARDS_HEADER = "H";
	public static final String OPERATION_NEW_TURN_HEADER = "N";
	public static final String OPERATION_THROWN_CARDS_HEADER = "T";
	public static final String OPERATION_ARE_YOU_CONNECTED_HEADER = "F";
	public static final String OPERATION_ARE_YOU_CONNECTED_RESPONSE_HEADER = "R";
	public static final String OPERATION_WANT_PLAY_NEW_GAME_HEADER = "L";
	public static final String OPERATION_NEW_GAME_HEADER = "G";
	
	/**
	 * Marks that the next field holds a card list. Receivers ignore I, H, G, N and T messages
	 * whose fourth field is not this header.
	 */
	public static final String CARDS_MSG_HEADER = "C";
	public static final String TABLE_CARDS_MSG_HEADER = "B";
	
	/**
	 * Trailing flag of a last-turn N message; when it is present, the receiver empties its deck.
	 */
	public static final String TRUE_STR = "true";

	/**
	 * Terminator appended to the list of gathered cards. It is also sent on its own when a thrown
	 * card gathered nothing. prepareAutoCards2Throw skips it while parsing.
	 */
	private static final String GATHERED_FINISH_CARD_NAMES = "FINISH";
	
	/**
	 * Number of countdown steps, one per countTimeElapse, shown before a new hand and before the
	 * play-again prompt.
	 */
	private static final int NEW_HAND_COUNT_N = 10;
	private static final int NEW_GAME_COUNT_N = 10;
	
	/**
	 * Per-turn time limit of the chronometer, in milliseconds (40 s). It ticks every
	 * TICK_TIME_INTERVAL ms.
	 */
	private static final int MILLISECONDS_TIME_LIMIT = 40000;
	
	private static final int TICK_TIME_INTERVAL = 1000;
	
	private static final int NEW_GAME_WINNER_TIME_REFUND_N = 7;
	
	/**
	 * Two-digit zero-padded seconds, so 7 is shown as 07.
	 */
	private static final String CHRONO_FORMAT = "%02d";
	
	/**
	 * The running turn timer. It is null when no chronometer is active, so stopChronometer can be
	 * called any number of times.
	 */
	private CountDownTimer countDownTimer;
	
	/**
	 * messages queue to process alternatively between the two players
	 */
	private List<MessageContainerVo> messagesQueue = new ArrayList<MessageContainerVo>();
	
	/**
	 * Remaining steps of the new-hand countdown. It is decremented before each post and restored
	 * by resetNewHandLoadingCount.
	 */
	private int newHandLoadingCount = NEW_HAND_COUNT_N;
	
	private int newGameLoadingCount = NEW_GAME_COUNT_N;
	
	/**
	 * Delay in milliseconds between two countdown steps.
	 */
	private int countTimeElapse = TICK_TIME_INTERVAL;
	
	/**
	 * True on the device that deals new hands within a game. It is copied into the activity's
	 * amITheInitiator when a new hand or a new game is about to be dealt.
	 */
	private boolean iAmHandInitiator = false;
	
	/**
	 * True only while startNewGame runs super.startGame, so specificStartPlaying can label the
	 * deal with the G header.
	 */
	private boolean startingNewGame = false;
	
	/**
	 * Set when a deal is sent or received. specificStartPlaying then schedules removeCoins after
	 * TIME_ELAPSE and clears the flag.
	 */
	private boolean removeCoins = false;
	
	/**
	 * Profile image views: index 0 sits beside the top name and index 1 beside the bottom (local)
	 * name.
	 */
	protected ImageView[] noneProfileImg;
	
	/**
	 * this map contains all throws by the local player.
	 * K = cardThrown
	 * V = cardsGathered
	 */
	private Map<String, String> cardThrowAndGathered = new HashMap<String, String>();
	
	/**
	 * contains the card names gathered from the center during the player turn
	 */
	private String centerCardsGathered = "";
	
	/**
	 * queue of operations, containing player index
	 */
	private LinkedList<String> operationsQueue = new LinkedList<String>();
	
	/**
	 * Set on the first deal of a game, when the center cards are laid out. It is cleared after a
	 * new-hand or new-game message has been applied.
	 */
	boolean startingNewHandNewTurn = false;
	/**
	 * current number of player from which get operations
	 */
	int playersCount = 0;
	/**
	 * Map which contains all layouts of a player.
	 * Key is the index of MOVING player playing this layout.
	 * Value, the linear layout of the player.
	 */
	private Map<Integer, LinearLayout> indexedLayouts;
	
	/**
	 * Drives the operation-queue polling loop. dequeueCronRunnable is created once and reposted
	 * every 300 ms while the queue is empty.
	 */
	public Handler handlerdCron = new Handler();
	
	public Runnable dequeueCronRunnable = null;
	
	/**
	 * Runs the delayed replay of each operation taken from the queue.
	 */
	public Handler handlerdQueue = new Handler();

	/**
	 * Handler and runnable of the current countdown, shared by the new-hand and new-game
	 * countdowns. Whichever countdown creates them first keeps its runnable until
	 * resetLocalRunnable sets both to null.
	 */
	private Handler lHandler;
	
	private Runnable lStartingRunable;
	
	/**
	 * Stops nextPlayer from scheduling the next deal a second time before the first scheduled
	 * startGame has run.
	 */
	private boolean startingNewHand = false;
	
	/**
	 * Set when the new-hand countdown ends, so the next deal is sent with the H header;
	 * specificStartPlaying clears it.
	 */
	private boolean startingNewHandWithCenterCards = false;
	
	String mMyId;
	
	String mRoomId;
	
	ArrayList<Participant> mParticipants;
	
	/**
	 * Text of every reliable message sent, keyed first by recipient participant id and then by the
	 * token id that sendReliableMessage returned.
	 */
	private Map<String, Map<Integer, String>> lastMessageSent = new HashMap<String, Map<Integer, String>>();
	
	Dialog startNewGameRequestDialog = null;
	
	/**
	 * Players, local and remote, who agreed to a new game. When the list reaches
	 * Game.PLAYERS_NUMBER, the initiator starts the game.
	 */
	public List<Player> playersReadyForNewGame = new ArrayList<Player>();
	
	/**
	 * Set when the local player cancels while waiting for the opponent, so a late L message or the
	 * 20 s timeout does not start a game.
	 */
	public boolean thisPlayerExitedGame = false;
	
	private Dialog waitingNewGameOtherPlayerDialog = null;
	
	Dialog otherPlayerDoasNotConfirmDialog = null;
	
	protected RoundView timerIcon;
    
    protected TextView chronometerText_0;
    
    protected TextView chronometerText_1;
    
    protected FrameLayout chronometerFrame_0;
    
    protected FrameLayout chronometerFrame_1;
    
    protected ImageView pointsProfileImage0;
    
    protected ImageView pointsProfileImage1;
    
    private TextView newHandloadingCountText;
	
	/**
	 * Passes null as the second GamePlay argument. initialize must run before the other methods,
	 * because it binds the views they all use.
	 */
	public MultiPlayerGamePlay(MultiplRealTimeActivity activity) {
		super(activity, null);
	}

	public void setIAmHandInitiator(boolean iAmHandInitiator) {
		this.iAmHandInitiator = iAmHandInitiator;
	}
	/* START OF INITIALIZATION */
	
	public void initialize() {
		log.debug("[initialize] " + "INIT");
		try {
			mediator = new CardMovingMediatorImpl();
			allCardsThrown = new ArrayList<>();
			displayDim = Utilities.getDisplayDimensions(activity);
			screenInches = Utilities.getScreenInches(activity);
			resolutionDensity = Utilities.getDensity(activity);
			tavolo = (FrameLayout) activity.findViewById(R.id.tavolo);
			screen_wait = (LinearLayout) activity.findViewById(R.id.screen_wait);
			screen_game_main = (FrameLayout) activity.findViewById(R.id.screen_game_main);
			topInfoLayout = (LinearLayout) activity.findViewById(R.id.topInfoLayout);
			topLayoutAll = (FrameLayout) activity.findViewById(R.id.topLayoutAll);
			topCardsLayout = (LinearLayout) activity.findViewById(R.id.topCardsLayout);
			player_0 = (TextView) activity.findViewById(R.id.player_0);
			topDeckLayout = (LinearLayout) activity.findViewById(R.id.topDeckLayout);
			centerCardsLayout = (LinearLayout) activity.findViewById(R.id.centerCardsLayout);
			bottomCardsLayout = (LinearLayout) activity.findViewById(R.id.bottomCardsLayout);
			player_1 = (TextView) activity.findViewById(R.id.player_1);
			bottomDeckLayout = (LinearLayout) activity.findViewById(R.id.bottomDeckLayout);
			throwBtn = (Button) activity.findViewById(R.id.throwBtn);
			points_screen_modal = (FrameLayout) activity.findViewById(R.id.points_screen_modal);
			points_screen = (FrameLayout) activity.findViewById(R.id.points_screen);
			points_pl_name_0 = (TextView) activity.findViewById(R.id.points_pl_name_0);
			points_pl_name_1 = (TextView) activity.findViewById(R.id.points_pl_name_1);
			pointsTitle = (TextView) activity.findViewById(R.id.pointsTitle);
			gameOverLabel = (FrameLayout) activity.findViewById(R.id.gameOverLabel);
			gatheredCardsTop = (FrameLayout) activity.findViewById(R.id.gatheredCardsTop);
			gatheredCardsBottom = (FrameLayout) activity.findViewById(R.id.gatheredCardsBottom);
			cardsCountTop = (TextView) activity.findViewById(R.id.cardsCountTop);
			clubsCountTop = (TextView) activity.findViewById(R.id.clubsCountTop);
			clubs_icon_top = (ImageView) activity.findViewById(R.id.clubs_icon_top);
			diamonds_icon_top = (ImageView) activity.findViewById(R.id.diamonds_icon_top);
			cardsCountBottom = (TextView) activity.findViewById(R.id.cardsCountBottom);
			clubsCountBottom = (TextView) activity.findViewById(R.id.clubsCountBottom);
			clubs_icon_bottom = (ImageView) activity.findViewById(R.id.clubs_icon_bottom);
			diamonds_icon_bottom = (ImageView) activity.findViewById(R.id.diamonds_icon_bottom);
			myPoints = (LinearLayout) activity.findViewById(R.id.myPoints);
			pointsDivider = (LinearLayout) activity.findViewById(R.id.pointsDivider);
			otherPoints = (LinearLayout) activity.findViewById(R.id.otherPoints);
			myTotalPoints = (TextView) activity.findViewById(R.id.myTotalPoints);
			otherTotalPoints = (TextView) activity.findViewById(R.id.otherTotalPoints);
			POINTS_SCROLLER_ID = (ScrollView) activity.findViewById(R.id.POINTS_SCROLLER_ID);
			winOrLoseMsg = (TextView) activity.findViewById(R.id.winOrLoseMsg);
			music_black_icon = (ImageView) activity.findViewById(R.id.music_black_icon);
			no_music_black_icon = (ImageView) activity.findViewById(R.id.no_music_black_icon);
			sounds_black_icon = (ImageView) activity.findViewById(R.id.sounds_black_icon);
			no_sounds_black_icon = (ImageView) activity.findViewById(R.id.no_sounds_black_icon);
			coins_in_game = (TextView) activity.findViewById(R.id.coins_in_game);
			highScoreInPointsTb = (TextView) activity.findViewById(R.id.highScoreInPointsTb);
			yourScoreInPointsTb = (TextView) activity.findViewById(R.id.yourScoreInPointsTb);
			highScoreInSMltp = (TextView) activity.findViewById(R.id.highScoreInSMltp);
			yourScoreInMlpt = (TextView) activity.findViewById(R.id.yourScoreInMlpt);
			startNewHandArrow = (ImageView) activity.findViewById(R.id.startNewHandArrow);
			
			chronometerFrame_0 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_0);
	        chronometerText_0 = (TextView) activity.findViewById(R.id.chronometerText_0);
	        chronometerFrame_1 = (FrameLayout) activity.findViewById(R.id.chronometerFrame_1);
	        chronometerText_1 = (TextView) activity.findViewById(R.id.chronometerText_1);
	        
	        // Index 0 is the top profile and index 1 the bottom one, matching nameTextIndex in
	        // specificStartPlaying.
	        noneProfileImg = new ImageView[2];
			noneProfileImg[0] = (ImageView) activity.findViewById(R.id.profileImage_0);
			noneProfileImg[1] = (ImageView) activity.findViewById(R.id.profileImage_1);
			
			newHandloadingCountText = (TextView) activity.findViewById(R.id.newHandloadingCountText);
			// Shows the full count before any countdown starts.
			newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
			
			// Empties both hand layouts and clears the selected card.
			resetAllGame();
			// Starts the polling loop that replays received operations. It runs after the views
			// are bound because replayed operations touch the layouts.
			dequeueOpCron();
		} finally {
			log.debug("[initialize] " + "END");
		}
	}
	
	/**
	 * First step of the connection handshake: stores the room data and sends F|myIndex|myId to
	 * each other participant. The players and the game are built only in
	 * createPlayersAndStartPost, once an R reply arrives.
	 */
	public void createPlayersAndStart(String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId, ArrayList<Participant> mParticipants) throws NotEnoughPlayersException {
		log.debug("[createPlayersAndStart] " + "INIT");
		try {
			this.mGoogleApiClient = mGoogleApiClient;
			this.mMyId = mMyId;
			this.mRoomId = mRoomId;
			this.mParticipants = mParticipants;
			sendRealiableMsgToPlayers(null, -1, null, null, null, -1, OPERATION_ARE_YOU_CONNECTED_HEADER + MESSAGE_DELIMITER + myIndex + MESSAGE_DELIMITER + this.mMyId);
		} finally {
			log.debug("[createPlayersAndStart] " + "END");
		}
	}
	
	
	/**
	 * Second handshake step, run when the opponent's R reply arrives. It fills the Player array
	 * from joined participants in mParticipants order, so myIndex becomes the local participant's
	 * position in that list. With fewer joined participants than Game.PLAYERS_NUMBER it throws
	 * NotEnoughPlayersException and builds no game.
	 */
	public void createPlayersAndStartPost() throws NotEnoughPlayersException {
		log.debug("[createPlayersAndStartPost] " + "INIT");
		try {
			timerIcon = new RoundView(activity);
			players = null;
			players = new Player[Game.PLAYERS_NUMBER];
			int arrIndex = 0;
			for (Participant p : mParticipants) {
				// Only participants with joined status take a slot; the others are logged and
				// skipped, so slots stay contiguous.
				if (p.getStatus() != Participant.STATUS_JOINED || p.getStatus() == Participant.STATUS_LEFT) {
					log.debug("[createPlayersAndStartPost] Player " + p.getDisplayName() +
							" with id: " + p.getParticipantId() + " is not joined or has left.");
					continue;
				}
				// The last constructor argument marks the local player by comparing the
				// participant id with this device's id.
				players[arrIndex] = new Player(p.getDisplayName(), p.getParticipantId(), true, p.getIconImageUri(), p.getParticipantId().equals(mMyId));
				if (players[arrIndex].isMe()) {
					myIndex = arrIndex;
				}
				arrIndex++;
			}
			if (arrIndex < Game.PLAYERS_NUMBER) {
				log.debug("[createPlayersAndStartPost] " + "NOT enough players.");
				throw new NotEnoughPlayersException("NOT enough players.");
			}
			// Because game is already set here, init returns without building another Game.
			game = new Game(players);
			game.setOnlineMultiplayer(true);
			super.start();
			 
		} finally {
			log.debug("[createPlayersAndStartPost] " + "END");
		}
	}
	
	/* END OF INITIALIZATION */

	@Override
	protected void init() {
		// Builds a Game only when none exists yet. It picks a constructor from what has been set:
		// the Player array first, then names with a starter, then a starter alone, then only
		// myIndex. setRandomStarterIndex runs first because the later branches test starterIndex.
		log.debug("[init] INIT");
		try {
			log.debug("[init] game: " + game);
			if (game != null) {
				log.debug("[init] Game initiated by multiplayer game play");
				return;
			}
			log.debug("[init] players: " + players);
			super.setRandomStarterIndex();
			if (players != null) {
				log.debug("[init] initiating game with pre setted players");
				game = new Game(players);
			} else if (playersName != null && starterIndex != null) {
				log.debug("[init] initiating game with pre setted player names");
				game = new Game(playersName, myIndex);
			} else if (starterIndex != null) {
				log.debug("[init] initiating game with myIndex, myName and difficultyLevel");
				game = new Game(myIndex, myName);
			} else {
				log.debug("[init] initiating game with myIndex and difficultyLevel");
				game = new Game(myIndex);
			}
			game.setOnlineMultiplayer(true);
		} finally {
			log.debug("[init] END");
		}
	}
	
	/**
	 * Starts initial moving animation of provided starter layout
	 */
	@Override
	protected void specificStartPlaying() {
		// Lays out the table for a deal and, on the sending side, broadcasts it. The local player
		// is always drawn in bottomCardsLayout. With myIndex 0, player 0 is at the bottom and
		// player 1 at the top; with myIndex 1 it is the other way round.
		log.debug("[specificStartPlaying] INIT");
		try {
			Map<String, Card> first4Cards = null;
			// Center cards are placed only while first4CardsGetted is false. The flag is then set,
			// so later deals leave the center as it is.
			if (!first4CardsGetted) {
				startingNewHandNewTurn = true;
				first4CardsGetted = true;
				first4Cards = game.getFirst4Cards();
				for (Map.Entry<String, Card> entry : first4Cards.entrySet()) {
					Card c = entry.getValue();
					ImageView cardView = new ImageView(activity);
					String imgName = c.getCardImg();
					log.debug("[specificStartPlaying] imgName: " + imgName);
					int imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
					log.debug("[specificStartPlaying] imgId: " + imgId);
					c.setImgId(imgId);
					cardView.setImageResource(imgId);
					cardView.setTag(entry.getKey());
					centerCardsLayout.addView(cardView);
					super.attachCenterViewAnimations(cardView);
				}
				log.debug("[specificStartPlaying] myIndex: " + myIndex + " and starterIndex: " + starterIndex);
				// Shows the deck beside the starter: at the bottom when starterIndex equals
				// myIndex, at the top otherwise. It fades in to THREE_QUARTER_ALPHA.
				switch (myIndex) {
				case 0:
					switch (starterIndex) {
					
					case 0:
						topDeckLayout.setVisibility(View.INVISIBLE);
						bottomDeckLayout.setVisibility(View.VISIBLE);
						AnimationsUtil.doAlphaAnimation(bottomDeckLayout, 0.0F, THREE_QUARTER_ALPHA);
						break;
					case 1:
						bottomDeckLayout.setVisibility(View.INVISIBLE);
						topDeckLayout.setVisibility(View.VISIBLE);
						AnimationsUtil.doAlphaAnimation(topDeckLayout, 0.0F, THREE_QUARTER_ALPHA);
						break;
					}
					break;
				case 1:
					switch (starterIndex) {
					case 0:
						bottomDeckLayout.setVisibility(View.INVISIBLE);
						topDeckLayout.setVisibility(View.VISIBLE);
						AnimationsUtil.doAlphaAnimation(topDeckLayout, 0.0F, THREE_QUARTER_ALPHA);
						break;
					case 1:
						topDeckLayout.setVisibility(View.INVISIBLE);
						bottomDeckLayout.setVisibility(View.VISIBLE);
						AnimationsUtil.doAlphaAnimation(bottomDeckLayout, 0.0F, THREE_QUARTER_ALPHA);
						break;
					}
					break;
				}
			}
			LinearLayout lastLayout = null;
			// The player who did not start plays first: starterIndex 0 gives activePlayerIndex 1,
			// and starterIndex 1 gives 0. If the deck is empty, this deal is the last hand and the
			// deck beside the starter fades out.
			switch (myIndex) {
			case 0:
				switch (starterIndex) {
				case 0:
					if (game.getDeck().getTotalCards() <= 0) {
						lastLayout = bottomDeckLayout;
						lastHand = true;
					}
					activePlayerIndex = 1;
					break;
				case 1:
					if (game.getDeck().getTotalCards() <= 0) {
						lastLayout = topDeckLayout;
						lastHand = true;
					}
					activePlayerIndex = 0;
					break;
				default:
					break;
				}
				break;
			case 1:
				switch (starterIndex) {
				case 0:
					if (game.getDeck().getTotalCards() <= 0) {
						lastLayout = topDeckLayout;
						lastHand = true;
					}
					activePlayerIndex = 1;
					break;
				case 1:
					if (game.getDeck().getTotalCards() <= 0) {
						lastLayout = bottomDeckLayout;
						lastHand = true;
					}
					activePlayerIndex = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			if (lastLayout != null) {
				AnimationsUtil.doAlphaAnimation(lastLayout, FULL_ALPHA, 0.0F);
			}
			if (lastHand) {
				if (((MultiplRealTimeActivity) activity).soundsUtil != null) {
					((MultiplRealTimeActivity) activity).soundsUtil.vibrateLastHand();
				}
			}
			
			players = game.getPlayers();
			indexedLayouts = new HashMap<Integer, LinearLayout>();
			for (int i = 0; i < players.length; i++) {
				Player p = players[i];
				TextView playerTxt = null;
				LinearLayout playerLayout = null;
				int nameTextIndex = -1;
				// Chooses the layout and name slot from whether player i is local. The bottom uses
				// player_1 and profile image 1; the top uses player_0 and image 0.
				switch (myIndex) {
				case 0:
					switch (i) {
					// I am the bottom player
					case 0:
						playerLayout = bottomCardsLayout;
						playerTxt = player_1;
						nameTextIndex = 1;
						break;
					case 1:
						playerLayout = topCardsLayout;
						playerTxt = player_0;
						nameTextIndex = 0;
						break;
					}
					break;
				case 1:
					switch (i) {
					case 0:
						playerLayout = topCardsLayout;
						playerTxt = player_0;
						nameTextIndex = 0;
						break;
					case 1:
						playerLayout = bottomCardsLayout;
						playerTxt = player_1;
						nameTextIndex = 1;
						break;
					}
				}
				playerTxt.setText(getPlayerNameToPrint(p.getName()));
				log.debug("[specificStartPlaying] nameTextIndex: " + nameTextIndex);
				setProfileImageFromUri(p, noneProfileImg[nameTextIndex]);
				playerTxt.setVisibility(View.VISIBLE);
				indexedLayouts.put(i, playerLayout);
				if (((MultiplRealTimeActivity) activity).amITheInitiator) {
					removeCoins = true;
					String operation = OPERATION_INIT_HEADER;
			        if (startingNewHandWithCenterCards) {
			        	operation = OPERATION_NEW_TURN_AND_CENTER_CARDS_HEADER;
			        } else if (startingNewGame) {
			        	operation = OPERATION_NEW_GAME_HEADER;
			        }
					sendRealiableMsgToPlayers(operation, i, p.getPlayerId(), p.getHand().getCardsM().keySet().toString(), 
							first4Cards != null && !first4Cards.isEmpty() ? first4Cards.keySet().toString() : null, starterIndex, null);
				} else if (iAmHandInitiator) {
					if (lastHand) {
						sendLastTurnRealiableMsgToPlayers(i, p.getPlayerId(), p.getHand().getCardsM().keySet().toString());
					} else {
						sendRealiableMsgToPlayers(OPERATION_NEW_TURN_HEADER, i, p.getPlayerId(), p.getHand().getCardsM().keySet().toString(), "", -1, null);
					}
					
				}
				// The cards are laid out locally after the message for that player has been sent.
				setLayoutCards(playerLayout, p, i);
			}
			// Reset only after every player has been sent, so all messages of this deal use the
			// same header.
			startingNewHandWithCenterCards = false;
			// Coin removal is delayed by TIME_ELAPSE, and the flag is cleared so a later deal
			// repeats it only if the flag is set again.
			if (removeCoins) {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						removeCoins();
					}
				}, TIME_ELAPSE);
				removeCoins = false;
			}
		} finally {
			log.debug("[specificStartPlaying] " + "END");
		}
	}
	
	/**
	 * Set cards layout (top, right, bottom, left)
	 * @param playerLayout
	 * @param p
	 */
	@Override
	protected void setLayoutCards(LinearLayout playerLayout, Player p, int playerIndex) {
		// Adds up to four card views for one player, in map iteration order. The local player's
		// cards show their faces and get the selection animations. The opponent's cards show the
		// back image, and that back id is also stored on the Card.
		log.debug("[setLayoutCards] " + "INIT");
		try {
			Map<String, Card> playerCards = p.getHand().getCardsM();
			int size = playerCards.size();
			log.debug("[setLayoutCards] cards size: " + size);
			int i = 0;
			for (Map.Entry<String, Card> entry : playerCards.entrySet()) {
				// at most four cards in a hand
				if (i >= 4) {
					// Returns instead of breaking; only the logging in finally follows.
					return;
				}
				Card c = entry.getValue();
				ImageView cardView = new ImageView(activity);
				// The id joins playerIndex and the 0-based position as digits: player 1's third
				// card gives "12", so 12, and player 0's third card gives "02", so 2. The image
				// level set next is the 1-based position.
				cardView.setId(Integer.valueOf(playerIndex + "" + i));
				i++;
				cardView.setImageLevel(i);
				switch (myIndex) {
				case 0:
					switch (playerIndex) {
					case 0:
						String imgName = c.getCardImg();
						log.debug("[setLayoutCards] imgName: " + imgName);
						int imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
						log.debug("[setLayoutCards] imgId: " + imgId);
						c.setImgId(imgId);
						cardView.setImageResource(imgId);
						super.attachViewAnimations(cardView);
						break;
					case 1:
						String blueBackImg = Card.getBlueBackVertImg();
						log.debug("[setLayoutCards] imgName: " + blueBackImg);
						int blueId = Utilities.getDrawable(activity.getApplicationContext(), blueBackImg);
						log.debug("[setLayoutCards] imgId: " + blueId);
						c.setImgId(blueId);
						cardView.setImageResource(blueId);
						break;
					}
					break;
				case 1:
					switch (playerIndex) {
					case 0:
						String blueBackImg = Card.getBlueBackVertImg();
						log.debug("[setLayoutCards] imgName: " + blueBackImg);
						int blueId = Utilities.getDrawable(activity.getApplicationContext(), blueBackImg);
						log.debug("[setLayoutCards] imgId: " + blueId);
						c.setImgId(blueId);
						cardView.setImageResource(blueId);
						break;
					case 1:
						String imgName = c.getCardImg();
						log.debug("[setLayoutCards] imgName: " + imgName);
						int imgId = Utilities.getDrawable(activity.getApplicationContext(), imgName);
						log.debug("[setLayoutCards] imgId: " + imgId);
						c.setImgId(imgId);
						cardView.setImageResource(imgId);
						super.attachViewAnimations(cardView);
						break;
					}
					break;
				}
				// The tag holds the card name, which later lookups compare against card image
				// names.
				cardView.setTag(entry.getKey());
				playerLayout.addView(cardView);
			}
		} finally {
			log.debug("[setLayoutCards] " + "END");
		}
	}
	
	/**
	 * Process the new messages received
	 * @param rtm
	 * @throws NotEnoughPlayersException 
	 */
	public void processMessageReceived(RealTimeMessage rtm, String mMyId, GoogleApiClient mGoogleApiClient, String mRoomId, ArrayList<Participant> mParticipants) throws NotEnoughPlayersException {
		// Entry point for every real-time message. It refreshes the client, id, room and
		// participants if they changed, drops echoes of its own messages, splits the text on pipes
		// and dispatches on the first field. Messages that fail parsePlayerIndex or the length
		// checks are logged and ignored.
		log.debug("[processMessageReceived] " + "INIT");
		try {
			String sender = rtm.getSenderParticipantId();
			if (this.mGoogleApiClient == null) {
				this.mGoogleApiClient = mGoogleApiClient;
			}
			if (this.mMyId == null || !this.mMyId.equals(mMyId)) {
				this.mMyId = mMyId;
			}
			if (this.mRoomId == null || !this.mRoomId.equals(mRoomId)) {
				this.mRoomId = mRoomId;
				this.mParticipants = mParticipants;
			}
			if (sender.equals(this.mMyId)) {
				log.debug("[processMessageReceived] " + "Message sended from me. I'm not doing anything");
				return;
			}
			byte[] messageData = rtm.getMessageData();
			// reads message (player index, cards, img reference)
			String message = new String(messageData);
			log.debug("[processMessageReceived] Message received: " + message);
			String [] values = message.split(MESSAGE_SPLITTER);
			String operation = values[0];
			log.debug("[processMessageReceived] operation: " + operation);
			// Handshake request: replies R|myIndex|myId unless the local participant is listed
			// with a status other than joined.
			if (operation.equals(OPERATION_ARE_YOU_CONNECTED_HEADER)) {
				for (Participant participant : mParticipants) {
					log.debug("[processMessageReceived] operation are you connected. Participant: " + participant);
					if (participant.getParticipantId().equals(mMyId) &&
							participant.getStatus() != Participant.STATUS_JOINED) {
						return;
					}
				}
				sendRealiableMsgToPlayers(null, -1, null, null, null, -1, OPERATION_ARE_YOU_CONNECTED_RESPONSE_HEADER + MESSAGE_DELIMITER + myIndex + MESSAGE_DELIMITER + this.mMyId);
			} else if (operation.equals(OPERATION_ARE_YOU_CONNECTED_RESPONSE_HEADER)) {
				log.debug("[processMessageReceived] " + "Confirmation that opponent is connected received. Starting game.");
				// The side that receives R builds the players and starts; the side that only
				// answered waits for the deal messages.
				createPlayersAndStartPost();
			} else if (operation.equals(OPERATION_INIT_HEADER) || operation.equals(OPERATION_NEW_TURN_AND_CENTER_CARDS_HEADER)
					|| operation.equals(OPERATION_NEW_GAME_HEADER)) {
				// Each deal message carries one player: values[1] is the index, [2] the
				// participant id, [3] C, [4] that player's cards, [5] the center cards and [6] the
				// starter index.
				int playerIndex = values.length >= 4 ? parsePlayerIndex(values[1]) : -1;
				if (playerIndex < 0) {
					log.debug("[processMessageReceived] malformed message ignored: " + message);
					return;
				}
				removeCoins = true;
				String playerId = values[2];
                String msgHeader = values[3];
				// populate the player and the first 4 cards in the local game
				if (msgHeader.equals(CARDS_MSG_HEADER)) {
					// A deal without a valid starter index is rejected before any state changes.
					int receivedStarterIndex = values.length >= 7 ? parsePlayerIndex(values[6]) : -1;
					if (receivedStarterIndex < 0) {
						log.debug("[processMessageReceived] malformed message ignored: " + message);
						return;
					}
					String playerCards = values[4];
					log.debug("[processMessageReceived] playerCards. " + playerCards);
					String centerCards = values[5];
					starterIndex = receivedStarterIndex;
					// The Player array is created on first use. Players are put at the sender's
					// indexes, so the initiator's numbering wins on this device.
					if (players == null || players.length == 0) {
						players = new Player[Game.PLAYERS_NUMBER];
					}
					for (Participant p : mParticipants) {
						if (p.getParticipantId().equals(playerId)) {
							log.debug("[processMessageReceived] initiating player with index: " + playerIndex +
									" and participantId: " + p.getParticipantId());
							if (players[playerIndex] == null ||
									!players[playerIndex].getPlayerId().equals(playerId)) {
								players[playerIndex] = new Player(p.getDisplayName(), p.getParticipantId(), true, p.getIconImageUri(), p.getParticipantId().equals(mMyId));
							}
							if (players[playerIndex].isMe()) {
								log.debug("[processMessageReceived] this player is me, setting myIndex: " + playerIndex + " myId: " + mMyId);
								// myIndex is taken from the message and can differ from this
								// device's position in mParticipants.
								myIndex = playerIndex;
							}
							// On the receiving side the Game starts empty; its players and center
							// come only from messages.
							if (game == null) {
								log.debug("[processMessageReceived] " + "initiating game object");
								game = new Game();
								game.setOnlineMultiplayer(true);
							}
							// Every player message carries the center cards, so they are prepared
							// again for each player.
							game.prepareFirst4Cards(centerCards);
							log.debug("[processMessageReceived] " + "Setting player and his cards in game");
							game.initPlayer(playerIndex, players[playerIndex], playerCards);
							playersCount++;
							break;
						}
					}
				}
				if (playersCount == Game.PLAYERS_NUMBER) {
					if (operation.equals(OPERATION_NEW_TURN_AND_CENTER_CARDS_HEADER)) {
						// start game with new turn
						resetNewHandLoadingCount();
						startNewHand(null);
						super.startGame(null);
						startingNewHandNewTurn = false;
					} else if (operation.equals(OPERATION_NEW_GAME_HEADER)) {
						// start new game
						resetNewGameLoadingCount();
						startNewGame();
						startingNewHandNewTurn = false;
					} else {
						// first hand of the game
						super.start();
					}
					// Reset so the next deal counts from zero.
					playersCount = 0;
					messagesQueue.clear();
				}
			} else if (operation.equals(OPERATION_NEW_TURN_HEADER)) {
				int playerIndex = values.length >= 4 ? parsePlayerIndex(values[1]) : -1;
				if (playerIndex < 0) {
					log.debug("[processMessageReceived] malformed message ignored: " + message);
					return;
				}
				String playerId = values[2];
				String msgHeader = values[3];
				// populate the player cards in the local game
				if (msgHeader.equals(CARDS_MSG_HEADER)) {
					// N only refills hands, so it needs an existing game and a valid player slot.
					if (values.length < 5 || game == null || players == null || playerIndex >= players.length) {
						log.debug("[processMessageReceived] malformed message ignored: " + message);
						return;
					}
					String playerCards = values[4];
					log.debug("[processMessageReceived] playerCards. " + playerCards);
					
					// The trailing true flag of a last-turn message empties the local deck, so
					// this device also treats the deal as the last hand.
					if (values.length >= 6 && TRUE_STR.equals(values[5])) {
						game.getDeck().emptyTheCardsList();
					}
					for (Participant p : mParticipants) {
						if (p.getParticipantId().equals(playerId)) {
							log.debug("[processMessageReceived] " + "Setting player and his cards in game");
							game.initPlayer(playerIndex, players[playerIndex], playerCards);
							playersCount++;
							break;
						}
					}
					
					// The new turn is queued instead of started at once, so it is replayed after
					// any pending throws, in arrival order.
					if (playersCount == Game.PLAYERS_NUMBER) {
						operationsQueue.add(OPERATION_NEW_TURN_HEADER + MESSAGE_DELIMITER + myIndex);
						playersCount = 0;
						// Cleaning queue because fast tables can receive buffered messages from previous hand
						messagesQueue.clear();
					}
				}
			} else if (operation.equals(OPERATION_THROWN_CARDS_HEADER)) {
				int playerIndex = values.length >= 4 ? parsePlayerIndex(values[1]) : -1;
				if (playerIndex < 0) {
					log.debug("[processMessageReceived] malformed message ignored: " + message);
					return;
				}
				String playerId = values[2];
				String msgHeader = values[3];
				// queue the thrown card with the gathered ones
				if (msgHeader.equals(CARDS_MSG_HEADER)) {
					// The payload in values[4] must hold thrown!gathered. For example,
					// T|1|<id>|C|c5!c2,c3,FINISH||-1 queues T|c5!c2,c3,FINISH|1.
					if (values.length < 5 || values[4].split(THROWN_GATHERED_MSG_SPLITTER).length < 2) {
						log.debug("[processMessageReceived] malformed message ignored: " + message);
						return;
					}
					String playerCards = values[4];
					log.debug("[processMessageReceived] thrown playerCards. " + playerCards);
					operationsQueue.add(OPERATION_THROWN_CARDS_HEADER +
							MESSAGE_DELIMITER +
							playerCards + MESSAGE_DELIMITER + playerIndex);
					// The opponent has moved, so its turn timer stops.
					stopChronometer();
				}
				// Cleaning queue because fast tables can receive buffered messages from previous hand
				messagesQueue.clear();
			} else if (operation.equals(OPERATION_WANT_PLAY_NEW_GAME_HEADER)) {
				// The sender of L is recorded as ready. When all players are ready and the local
				// player did not quit, the hand initiator takes the initiator role and starts the
				// game; the other device waits for its G messages.
				int playerIndex = values.length >= 2 ? parsePlayerIndex(values[1]) : -1;
				if (playerIndex < 0 || players == null || playerIndex >= players.length) {
					log.debug("[processMessageReceived] malformed message ignored: " + message);
					return;
				}
				playersReadyForNewGame.add(players[playerIndex]);
				if (!thisPlayerExitedGame && playersReadyForNewGame.size() >= Game.PLAYERS_NUMBER) {
					((MultiplRealTimeActivity) activity).amITheInitiator = iAmHandInitiator;
					if (((MultiplRealTimeActivity) activity).amITheInitiator) {
						closeWaitingOtherPlayerMessage();
						startNewGame();
					}
				}
			}
		} finally {
			log.debug("[processMessageReceived] " + "END");
		}
	}
	/**
	 * Parses a player index of the two players game
	 * @param value
	 * @return the index, or -1 if it is not a number or out of range
	 */
	private static int parsePlayerIndex(String value) {
		// For example, "x" gives -1, as does any number below 0 or equal to or above
		// Game.PLAYERS_NUMBER.
		try {
			int index = Integer.parseInt(value);
			return (index >= 0 && index < Game.PLAYERS_NUMBER) ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * operation Queue - Cron to dequeue
	 */
	public void dequeueOpCron() {
		// The runnable is built once and reused. Each run either reschedules itself when the queue
		// is empty, or removes the head and hands it to dequeueOperations. That method reschedules
		// only when the operation finishes, so one replayed operation completes before the next is
		// taken.
		if (dequeueCronRunnable == null) {
			dequeueCronRunnable = new Runnable() {
				
				@Override
				public void run() {
					if (operationsQueue == null || operationsQueue.isEmpty()) {
						dequeueOpCron();
						return;
					}
					String op = operationsQueue.removeFirst();
					dequeueOperations(op);
				}
			};
		}
		// Polling interval of 300 ms.
		handlerdCron.postDelayed(dequeueCronRunnable, 300);
	}
	
	/**
	 * Replays one queued operation. N|myIndex starts the next turn after LARGE_TIME_ELAPSE and
	 * then resumes polling. T|cards|index makes the thrower active and replays the throw after
	 * TIME_ELAPSE; throwAuto resumes polling.
	 */
	private void dequeueOperations(String operationEl) {
		log.debug("[dequeueOperations] INIT with operationEl: " + operationEl);
	    try {
	    	handlerdCron.removeCallbacksAndMessages(dequeueCronRunnable);
	    	
	        // An empty entry resumes polling directly.
	        if (operationEl == null || operationEl.isEmpty()) {
	            dequeueOpCron();
	            return;
	        }
	        String [] values = operationEl.split(MESSAGE_SPLITTER);
	        String operation = values[0];
	        if (operation.equals(OPERATION_NEW_TURN_HEADER)) {
	        	handlerdQueue.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    log.debug("[dequeueOperations] new turn starting.");
	                    startGame(null);
	                    dequeueOpCron();
	                }
	            }, LARGE_TIME_ELAPSE);
	        } else if (operation.equals(OPERATION_THROWN_CARDS_HEADER)) {
	        	log.debug("[dequeueOperations] operation OPERATION_THROWN_CARDS_HEADER: " + operation);
	        	final String cardsToThrow = values[1];
	        	// values[2] is the thrower's index written by processMessageReceived. It is made
	        	// active so doThrowCard and nextPlayer act for that player.
	        	final Integer playerIndex = new Integer(values[2]);
	        	handlerdQueue.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    log.debug("[dequeueOperations] throw cards auto calling throwAuto");
	                    activePlayerIndex = playerIndex;
	                    throwAuto(cardsToThrow, true);
	                }
	            }, TIME_ELAPSE);
	        }
	    } finally {
	        log.debug("[dequeueOperations] " + "END");
	    }
	}
	
	/**
	 * Automatically throws the cards comparing the one get with the similar in the hand of the player
	 * @param cardsText
	 */
	private void throwAuto(String cardsText, final boolean continueDequeueOpCron) {
		// Replays the opponent's throw through the same path as a local one.
		// prepareAutoCards2Throw marks the card and any center cards; after MORE_LARGE_TIME_ELAPSE
		// doThrowCard moves them, and after a further TIME_ELAPSE nextPlayer passes the turn.
		// continueDequeueOpCron resumes queue polling only at that last step.
		log.debug("[throwAuto] " + "INIT");
		try {
			prepareAutoCards2Throw(cardsText, activePlayerIndex);
			if (selectionAuto == null) {
				return;
			}
			mHandler.postDelayed(
					new Runnable() {
						
						@Override
						public void run() {
							doThrowCard();
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									log.debug("[throwAuto] Calling nextPlayer");
									nextPlayer();
									if (continueDequeueOpCron) {
										log.debug("[throwAuto] Calling dequeueOpCron");
										dequeueOpCron();
									}
								}
							}, TIME_ELAPSE);
						}
					}, MORE_LARGE_TIME_ELAPSE);
		} finally {
			log.debug("[throwAuto] " + "END");
		}
	}
	
	/**
	 * separate the player card and center cards
	 * @param cardsText
	 * @param playerIndex
	 */
	private void prepareAutoCards2Throw(String cardsText, int playerIndex) {
		// Splits thrown!gathered. For example, c5!c2,c3,FINISH gives thrown card c5 with
		// combination c2, c3, while c5!FINISH gives an empty combination, so the card goes to the
		// center. The result is stored in selectionAuto and animated.
		log.debug("[prepareAutoCards2Throw] " + "INIT");
		try {
			String[] cardsSelected = cardsText.split(THROWN_GATHERED_MSG_SPLITTER);
			String playerCard = cardsSelected[0];
			String centerCards = cardsSelected[1];
			Card card = new Card(playerCard);
			LinkedList<Card> combinationCards = new LinkedList<Card>();
			if (centerCards != null && !centerCards.equals(GATHERED_FINISH_CARD_NAMES)) {
				String [] centerCardsSplitted = centerCards.split(",");
				for (String cName: centerCardsSplitted) {
					if (cName.equals(GATHERED_FINISH_CARD_NAMES)) {
						continue;
					}
					combinationCards.add(new Card(cName));
				}
			}
			selectionAuto = new SelectionContainer(card, combinationCards);
			// add animations
			animateIACombination();
		} finally {
			log.debug("[prepareAutoCards2Throw] " + "END");
		}
	}
	
	/**
	 * animates the combination if possible.
	 */
	private void animateIACombination() {
		// Finds the opponent's thrown card among the topCardsLayout views by tag, swaps its back
		// image for the face and makes it animatedView. Then each combination card found in the
		// center by tag is passed to animateCenterCards, which prepares what doThrowCard uses.
		log.debug("[animateIACombination] INIT with selectionAuto: " + selectionAuto);
		try {
			if (selectionAuto == null) {
				return;
			}
			Card card = selectionAuto.getCard();
			LinkedList<Card> cards = selectionAuto.getCombinationCards();
			int childCount = topCardsLayout.getChildCount();
			ImageView child = null;
			for (int i = 0; i < childCount; i++) {
				child = (ImageView) topCardsLayout.getChildAt(i);
				log.debug("[animateIACombination] top layer view: " + child.getTag());
				// Tags hold card names, compared here with the card's image name.
				if (card.getCardImg().equals(String.valueOf(child.getTag()))) {
					AnimationsUtil.doAlphaAnimation(child, FULL_ALPHA, HALF_ALPHA);
					int imgId = Utilities.getDrawable(activity, card.getCardImg());
					log.debug("[animateIACombination] imgName: " + card.getCardImg());
					log.debug("[animateIACombination] imgId: " + imgId);
					child.setImageResource(imgId);
					animatedView = child;
					AnimationsUtil.doAlphaAnimation(child, FULL_ALPHA, HALF_ALPHA);
					break;
				}
			}
			if (cards != null && !cards.isEmpty()) {
				childCount = centerCardsLayout.getChildCount();
				for (Card c : cards) {
					for (int i = 0; i < childCount; i++) {
						View centerChild = centerCardsLayout.getChildAt(i);
						if (c.getCardImg().equals(String.valueOf(centerChild.getTag()))) {
							animateCenterCards(centerChild);
							break;
						}
					}
				}
			}
		} finally {
			log.debug("[animateIACombination] " + "END");
		}
	}
	
	
	/* INIT MANAGEMENT METHODS */
	
	@Override
	public void resetAllGame() {
		// Empties only the two hand layouts and clears the selected card; the center, deck and
		// score views are left as they are.
		log.debug("[resetAllGame] " + "INIT");
		try {
			if (topCardsLayout != null) {
				topCardsLayout.removeAllViews();
			}
			if (bottomCardsLayout != null) {
				bottomCardsLayout.removeAllViews();
			}
			animatedView = null;
		} finally {
			log.debug("[resetAllGame] " + "END");
		}
	}
	
	/* END INIT MANAGEMENT METHODS */
	
	/* CHECK METHODS */
	
	@Override
	protected boolean checkThrow() {
		// Decides whether the selected card may be thrown and returns true only on the local
		// player's turn. With an empty center any card is allowed. Otherwise the hand lists the
		// combinations the card can take: none or exactly one is accepted, and more than one is
		// accepted only if validateCombination approves the selection.
		log.debug("[checkThrow] " + "INIT");
		boolean result = false;
		try {
			LinkedList<ImageView> centerViews = new LinkedList<ImageView>();
			int childCount = centerCardsLayout.getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					centerViews.add((ImageView) centerCardsLayout.getChildAt(i));
				}
			}
			Player p = game.getPlayers()[activePlayerIndex];
			if (activePlayerIndex == myIndex) {
				if (animatedView == null) {
					log.debug("[checkThrow] " + "no card selected from human player");
					result = false;
					return result;
				}
				// check what human can throw
				if (centerViews.isEmpty()) {
					log.debug("[checkThrow] " + "no cards in center");
					iCanThrowCombinations = null;
					result = true;
					return result;
				}
				// The card is rebuilt from the selected view's tag.
				Card card = new Card(String.valueOf(animatedView.getTag()));
				// ask to player if can throw card
				iCanThrowCombinations = p.getHand().testIfCanThrowThisNow(card, centerViews);
				if (iCanThrowCombinations == null || iCanThrowCombinations.isEmpty()) {
					result = true;
					return result;
				}
				if (iCanThrowCombinations.size() != 1) {
					// returns true if combination validated
					result = super.validateCombination(null);
					return result;
				}
				result = true;
				return result;
			}
			return result;
		} finally {
			log.debug("[checkThrow] " + "END with resut: " + result);
		}
	}
	
	/* END CHECK METHODS */
	
	/* THROW METHODS */
	
	@Override
	protected void doThrowCard() {
		// Performs a throw for whoever is active, using animatedView as the thrown card. With no
		// marked center cards, the card moves from the hand layout to the center and is recorded
		// as thrown with FINISH. With marked center cards, gatherCards2Get handles it. nextPlayer
		// sends the record in cardThrowAndGathered to the opponent.
		log.debug("[doThrowCard] " + "INIT");
		try {
			throwBtn.setVisibility(View.INVISIBLE);
			if (activePlayerIndex == myIndex) {
				if (((MultiplRealTimeActivity) activity).soundsUtil != null) {
					((MultiplRealTimeActivity) activity).soundsUtil.playThrowCardSound();
				}
			}
			if (animatedView == null) {
				return;
			}
			
			LinearLayout layout = null; 
			
			// The local player's cards are always in the bottom layout and the opponent's in the
			// top one.
			if (activePlayerIndex == myIndex) {
				layout = bottomCardsLayout;
			} else {
				layout = topCardsLayout;
			}
			
			Player player = game.getPlayers()[activePlayerIndex];
			if (centerAnimatedViews == null || centerAnimatedViews.isEmpty()) {
				ImageView newView = new ImageView(activity);
				String imgName = String.valueOf(animatedView.getTag());
				int imgId = Utilities.getDrawable(activity, imgName);
				log.debug("imgName: " + imgName);
				log.debug("imgId: " + imgId);
				newView.setImageResource(imgId);
				newView.setTag(imgName);
				List<String> imgNames = new ArrayList<String>(1);
				imgNames.add(imgName);
				removeViewFromLayout(layout, imgNames);
				player.getHand().removeCard(imgName);
				
				resetAnimatedViews();
				centerCardsLayout.addView(newView);
				// adding animation to center view
				super.attachCenterViewAnimations(newView);
				
				cardThrowAndGathered.put(imgName, GATHERED_FINISH_CARD_NAMES);
			} else {
				gatherCards2Get(layout, player);
			}
		} finally {
			log.debug("[doThrowCard] " + "INIT");
		}
	}
	

	/* END THROW METHODS */
	
	/* GATHER METHODS */
	
	private void gatherCards2Get(LinearLayout layout, Player player) {
		// Credits the active player with the marked center cards and the thrown card.
		// gatherCenterViewCards must run first, because it fills centerCardsGathered, which is
		// then stored against the thrown card, for example c5 mapped to c2,c3,FINISH. The thrown
		// card is added to the gathered pile as a new view, and animatedView is cleared.
		log.debug("[gatherCards2Get] INIT with centerAnimatedViews: " + centerAnimatedViews);
		try {
			// Remembered so the cards left in the center go to this player at the end of the deal.
			lastGatheredIndex = activePlayerIndex;
			gatherCenterViewCards();
			List<String> imgNames = new ArrayList<String>(1);
			// get new view to put in the gather layout
			updateScore(String.valueOf(animatedView.getTag()));
			ImageView newView = new ImageView(activity);
			newView.setTag(animatedView.getTag());
			newView.setImageResource(R.drawable.b1fh);
			imgNames.add(String.valueOf(animatedView.getTag()));
			removeViewFromLayout(layout, imgNames);
			player.getHand().removeCard(String.valueOf(animatedView.getTag()));
			cardThrowAndGathered.put(String.valueOf(animatedView.getTag()), centerCardsGathered);
			animatedView = null;
			
			super.addView2Gathered(newView);
		} finally {
			log.debug("[gatherCards2Get] " + "END");
		}
	}
	
	/**
	 * Gather cards from center once removed views
	 */
	private void gatherCenterViewCards() {
		// Moves every view in centerAnimatedViews to the gathered pile, updating the score for
		// each, removes them from the center and empties the list. centerCardsGathered is rebuilt
		// from scratch as the comma-joined names plus FINISH, for example c2,c3,FINISH, or just
		// FINISH when the list is empty.
		log.debug("[gatherCenterViewCards] " + "INIT");
		try {
			List<String> imgNames = new ArrayList<String>(centerAnimatedViews.size());
			centerCardsGathered = "";
			for (View v : centerAnimatedViews) {
				updateScore(String.valueOf(v.getTag()));
				ImageView newView = new ImageView(activity);
				newView.setTag(v.getTag());
				newView.setImageResource(R.drawable.b1fh);
				imgNames.add(String.valueOf(v.getTag()));
				centerCardsGathered += v.getTag() + ",";
				super.addView2Gathered(newView);
			}
			centerCardsGathered += GATHERED_FINISH_CARD_NAMES;
			removeViewFromLayout(centerCardsLayout, imgNames);
			centerAnimatedViews.clear();
		} finally {
			log.debug("[gatherCenterViewCards] END");
		}
	}
	
	/* END GATHER METHODS */
	
	/* IA NEXT PLAYER TURN METHODS */
	@Override
	protected void playNext(final int activePlayerIndex) {
		// Makes the given index active and starts its chronometer through setActiveLayoutToPlay.
		// The turn score timer starts only for the local player. Exceptions are logged, not
		// rethrown.
		log.debug("[playNext] " + "INIT");
	        try {
	            this.activePlayerIndex = activePlayerIndex;
	            setActiveLayoutToPlay(activePlayerIndex);
	            if (activePlayerIndex == myIndex) {
	                log.debug("[playNext] " + "It's my turn.");
	                super.startTurnTimeScore();
	            }
	        } catch (Exception e) {
	            log.error("[playNext] ", e);
	        } finally {
	            log.debug("[playNext] " + "END");
	        }
	}

	@Override
	protected void nextPlayer() {
		// Closes a turn. If the local player just threw, it sends T|index|id|C|thrown!gathered||-1
		// built from the first recorded throw, then clears the record. Clearing amITheInitiator
		// here means later deals are announced through the hand-initiator path in
		// specificStartPlaying.
		log.debug("[nextPlayer] " + "INIT");
		try {
			stopChronometer();
			((MultiplRealTimeActivity) activity).amITheInitiator = false;
			if (activePlayerIndex == myIndex && !cardThrowAndGathered.isEmpty()) {
				Player player = game.getPlayers()[activePlayerIndex];
				String opMessage = cardThrowAndGathered.keySet().iterator().next() + THROWN_GATHERED_MSG_DIVIDER
						+ cardThrowAndGathered.values().iterator().next();
				sendRealiableMsgToPlayers(OPERATION_THROWN_CARDS_HEADER, activePlayerIndex, player.getPlayerId(), 
						opMessage, "", -1, null);
			}
			cardThrowAndGathered.clear();
			centerCardsGathered = "";
			// check all players finished their hands to move to the next hand if possible
			boolean playersFinishedCards = false;
			// playersFinishedCards ends true only when every hand is empty, because the loop stops
			// at the first hand that still has cards.
			for (Player p : game.getPlayers()) {
				playersFinishedCards = p.getHand().getHandCardsNumber() == 0;
				if (!playersFinishedCards) {
					break;
				}
			}
			log.debug("[nextPlayer] deck cards remained: " + game.getDeck().getTotalCards() + 
					" and playersFinishedCards: " + playersFinishedCards);
			// If a hand still has cards, the other player takes the turn. If the hands are empty
			// but the deck is not, the hand initiator deals after TIME_ELAPSE and the other device
			// waits for its N messages. If both are empty, the deal is over.
			if (!playersFinishedCards) {
				playNext(activePlayerIndex == 0 ? 1 : 0);
			// move to other hand or to the real score count and prepare new game animations
			} else if (game.getDeck().getTotalCards() > 0){
				if (iAmHandInitiator && !startingNewHand) {
					startingNewHand = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startGame(null);
							startingNewHand = false;
						}
					}, TIME_ELAPSE);
				}
			} else {
				// Cards left in the center go to whoever gathered last. They are passed to
				// animateCenterCards now; after 2303 ms they are gathered, the hand is scored and
				// the score screen is built.
				activePlayerIndex = lastGatheredIndex;
				int childCount = centerCardsLayout.getChildCount();
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++) {
						animateCenterCards(centerCardsLayout.getChildAt(i));
					}
				}
				mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								gatherCenterViewCards();
								setHandFinalScore();
								prepareScoreView();
							}
						}, 2303);		
			}
		} catch (Exception e) {
			log.error("[nextPlayer] ", e);
		} finally {
			log.debug("[nextPlayer] " + "END");
		}
		
	}
	
	/**
	 * Rebuilds the score table with one row per hand for each player. Local rows show the cards
	 * count and icons, then points; opponent rows use the mirrored order, with points first. An
	 * icon is at full alpha when that hand earned the item. After MORE_LARGE_TIME_ELAPSE the
	 * screen is shown, and either the game ends or the starter swaps and the new-hand countdown
	 * begins.
	 */
	private void prepareScoreView() {
		log.debug("[prepareScoreView] " + "INIT");
		try {
			Player myPlayer = game.getPlayers()[myIndex];
			Player otherPlayer = game.getPlayers()[(myIndex == 0 ? 1 : 0)];
			points_pl_name_0.setText(myPlayer.getName());
			points_pl_name_1.setText(otherPlayer.getName());
			LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams iconParamMy = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iconParamMy.gravity = Gravity.RIGHT;
			myPoints.removeAllViews();
			pointsDivider.removeAllViews();
			otherPoints.removeAllViews();
			// last score
			PointsContainer myLast = myHandsScore.get(myHandsScore.size() - 1);
			if (myLast.getPoints() <= 3) {
				alwaysFirst = false;
			}
			if (myLast.getPoints() >= 3) {
				alwaysLast = false;
			}
			for (PointsContainer pc : myHandsScore) {
				LinearLayout display = new LinearLayout(activity);
				display.setOrientation(LinearLayout.HORIZONTAL);
				display.setLayoutParams(iconParamMy);
				// with textview
				LinearLayout.LayoutParams txtParamMy = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParamMy.gravity = Gravity.RIGHT;
				txtParamMy.rightMargin = 2;
				TextView t = new TextView(activity);
				t.setLayoutParams(txtParamMy);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(String.valueOf(pc.getCardsNumber()));
				display.addView(t);
				// cards icon
				ImageView icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.cards_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHasCards()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// with textview
				t = new TextView(activity);
				t.setLayoutParams(txtParamMy);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(String.valueOf(pc.getClubsNumber()));
				display.addView(t);
				// clubs icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.clubs_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHasClubs()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// diamond icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.diamonds_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHas10OfDiamonds()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// gold clubs icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.gold_clubs_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHas2OfClubs()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// gap between points and suits
				// with textview
				LinearLayout.LayoutParams txtParamMyLeftMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParamMyLeftMargin.gravity = Gravity.RIGHT;
				txtParamMyLeftMargin.leftMargin = 8;
				t = new TextView(activity);
				t.setLayoutParams(txtParamMyLeftMargin);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(String.valueOf(pc.getPoints()));
				display.addView(t);
				//adding to score view
				myPoints.addView(display);
				TextView div = new TextView(activity);
				div.setLayoutParams(iconParam);
				div.setTextColor(Color.parseColor("#174105"));
				div.setText(" | ");
				pointsDivider.addView(div);
			}
			for (PointsContainer pc : othersHandsScore) {
				LinearLayout display = new LinearLayout(activity);
				display.setOrientation(LinearLayout.HORIZONTAL);
				display.setLayoutParams(iconParamMy);
				// with textview
				LinearLayout.LayoutParams txtParamOp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParamOp.gravity = Gravity.LEFT;
				txtParamOp.rightMargin = 8;
				TextView t = new TextView(activity);
				t.setLayoutParams(txtParamOp);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(" " + pc.getPoints());
				display.addView(t);
				// gold clubs icon
				ImageView icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.gold_clubs_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHas2OfClubs()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// diamond icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.diamonds_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHas10OfDiamonds()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// clubs icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.clubs_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHasClubs()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// with textview
				LinearLayout.LayoutParams txtParamOpLeftMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParamOpLeftMargin.gravity = Gravity.RIGHT;
				txtParamOpLeftMargin.leftMargin = 2;
				t = new TextView(activity);
				t.setLayoutParams(txtParamOpLeftMargin);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(String.valueOf(pc.getClubsNumber()));
				display.addView(t);
				// cards icon
				icon = new ImageView(activity);
				icon.setLayoutParams(iconParamMy);
				icon.setImageResource(R.drawable.cards_icon);
				icon.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
				if (pc.isHasCards()) {
					icon.setAlpha(FULL_ALPHA);
				}
				display.addView(icon);
				// with textview
				t = new TextView(activity);
				t.setLayoutParams(txtParamOpLeftMargin);
				t.setTextColor(Color.parseColor("#174105"));
				t.setText(String.valueOf(pc.getCardsNumber()));
				display.addView(t);
				otherPoints.addView(display);
			}
			myTotalPoints.setText("" + myTotScore);
			otherTotalPoints.setText("" + othersTotScore);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					int otherStarter = 0;
					points_screen_modal.setVisibility(View.VISIBLE);
					points_screen.setVisibility(View.VISIBLE);
					startNewHandArrow.setVisibility(View.VISIBLE);
					POINTS_SCROLLER_ID.fullScroll(ScrollView.FOCUS_DOWN);
					// Game over: shows the win or loss message, handles coins, submits to the
					// leaderboard, checks achievements, then starts the new-game countdown.
					if (someoneWins()) {
						log.debug("[prepareScoreView][postDelayed]" + "someone wins. GAME OVER!");
						gameOverLabel.setVisibility(View.VISIBLE);
						if (myTotScore > othersTotScore) {
							winOrLoseMsg.setText(activity.getString(R.string.you_are_the_winner));
							((MultiplRealTimeActivity) activity).soundsUtil.playYouWonSound();
							((MultiplRealTimeActivity) activity).mBillUtil.restoreWinnerCoins();
						} else {
							winOrLoseMsg.setText(activity.getString(R.string.you_are_the_looser));
							((MultiplRealTimeActivity) activity).mBillUtil.forfeitCoinsRemoved();
						}
						isNewGame = true;
						sendPointsToLeaderboard();
						if (alwaysFirst) {
							Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_game_king);
						}
						if (alwaysLast) {
							Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_last_place);
						}
						countAndStartNewGame();
					} else {
						// changing starter for new hand
						log.debug("[prepareScoreView][postDelayed]" + "changing starterIndex for the next hand");
						// Swaps the starter: 0 becomes 1, and 1 becomes otherStarter, which is 0.
						starterIndex = (starterIndex == 0 ? 1 : otherStarter);
						countAndStartNewHand();
					}
				}
			}, MORE_LARGE_TIME_ELAPSE);
		} finally {
			log.debug("[prepareScoreView] " + "END");
		}
	}
	/**
	 * Count to start the new hand
	 */
	private void countAndStartNewHand() {
		// Counts down one step per countTimeElapse. Each call decrements and posts the shared
		// runnable, which shows the value and calls again until the count reaches 0. Starting from
		// 10, that is ten posts showing 9 down to 0, about ten seconds. At 0 the H header is
		// armed, and only the hand initiator, now also game initiator, deals; the other device
		// waits for the H messages.
		newHandLoadingCount--;
		if (lHandler == null) {
			lHandler = new Handler();
			lStartingRunable = new Runnable() {
				
				@Override
				public void run() {
					// Stops quietly if the activity is closing.
					if (activity.isFinishing()) {
						return;
					}
					newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
					if (newHandLoadingCount <= 0) {
						((MultiplRealTimeActivity) activity).amITheInitiator = iAmHandInitiator;
						startingNewHandWithCenterCards = true;
						if (((MultiplRealTimeActivity) activity).amITheInitiator) {
							resetNewHandLoadingCount();
							startNewHand(null);
							if (startingNewHandNewTurn) {
								startingNewHandNewTurn = false;
							}
						}
					} else {
						countAndStartNewHand();
					}
				}
			};
		}
		log.debug("countTimeElapse: " + countTimeElapse);
		log.debug("loadingCount: " + newHandLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);
	}
	
	/**
	 * Count to start the new game
	 */
	private void countAndStartNewGame() {
		// Same stepping as countAndStartNewHand, using newGameLoadingCount. At 0 the count is
		// reset and the player is asked whether to play again.
		newGameLoadingCount--;
		if (lHandler == null) {
			lHandler = new Handler();
			lStartingRunable = new Runnable() {
				
				@Override
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					newHandloadingCountText.setText(String.valueOf(newGameLoadingCount));
					if (newGameLoadingCount <= 0) {
						resetNewGameLoadingCount();
						startNewGameRequestShowMessage();
					} else {
						countAndStartNewGame();
					}
				}
			};
		}
		log.debug("countTimeElapse: " + countTimeElapse);
		log.debug("loadingCount: " + newGameLoadingCount);
		lHandler.postDelayed(lStartingRunable, countTimeElapse);
	}

	/**
	 * Restores the step count and cancels any pending countdown step, dropping the shared handler
	 * so the next countdown builds its own runnable.
	 */
	private void resetNewGameLoadingCount() {
		newGameLoadingCount = NEW_GAME_COUNT_N;
		newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
		resetLocalRunnable();
	}

	@Override
	public void startNewHand(View v) {
		log.debug("[startNewHand] INIT");
		try {
			super.startNewHand(v);
		} finally {
			log.debug("[startNewHand] END");
		}
	}
	
	/**
	 * Closes the waiting dialog and runs super.startGame with startingNewGame set, so a deal that
	 * specificStartPlaying sends during that call carries the G header.
	 */
	private void startNewGame() {
		log.debug("[startNewGame] INIT");
		try {
			closeWaitingOtherPlayerMessage();
			startingNewGame = true;
			log.debug("[startNewGame] I'm starting the new game");
			super.startGame(null);
			startingNewGame = false;
		} finally {
			log.debug("[startNewGame] END");
		}
	}
	
	/**
	 * Restores the new-hand step count, updates the label and cancels any pending step, so a
	 * queued step cannot fire after the deal has started.
	 */
	private void resetNewHandLoadingCount() {
		newHandLoadingCount = NEW_HAND_COUNT_N;
		newHandloadingCountText.setText(String.valueOf(newHandLoadingCount));
		resetLocalRunnable();
	}
	
	/**
	 * removeCallbacks drops a queued step. Setting both fields to null makes the next countdown
	 * build a new runnable tied to its own counter.
	 */
	private void resetLocalRunnable() {
		if (lHandler != null) {
			lHandler.removeCallbacks(lStartingRunable);
		}
		lHandler = null;
		lStartingRunable = null;
	}
	
	/**
	 * Submits leaderBoardTotScore to the multiplayer leaderboard once, until pointsSended is
	 * reset. A zero score or a missing or disconnected client returns without setting the flag, so
	 * a later call can still submit.
	 */
	public void sendPointsToLeaderboard() {
		log.debug("[sendPointsToLeaderboard] INIT");
		try {
			if (leaderBoardTotScore == 0) {
				log.debug("[sendPointsToLeaderboard] leaderBoardTotScore is 0");
				return;
			}
			if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
				log.debug("[sendPointsToLeaderboard] mGoogleApiClient not connected.");
				return;
			}
			if (pointsSended) {
				log.debug("[sendPointsToLeaderboard] Points sended before.");
				return;
			}
			log.debug("[sendPointsToLeaderboard] Sending leaderBoardTotScore " + leaderBoardTotScore);
			// sending score by leaderBoardTotScore
			Games.Leaderboards.submitScore(mGoogleApiClient,
					activity.getString(R.string.multiplayer_ranking_id),
					leaderBoardTotScore);
			pointsSended = true;
			if (leaderBoardTotScore >= Utilities.COLLECT_MUCH_POINTS_LIMIT) {
				Utilities.unlockAchievement(activity, mGoogleApiClient, R.string.achievement_collect_much_points);
			}
		} finally {
			log.debug("[sendPointsToLeaderboard] " + "END");
		}
	}
	/* END IA NEXT PLAYER TURN METHODS */
	
	@Override
	public void startGame(View v) {
		// Marks the activity as playing and switches to the game screen if another screen is
		// current.
		log.debug("[startGame] INIT");
		try {
			super.startGame(v);
			((MultiplRealTimeActivity) activity).mPlaying = true;
			if (((MultiplRealTimeActivity) activity).mCurScreen != R.id.screen_game) {
				((MultiplRealTimeActivity) activity).switchToScreen(R.id.screen_game);
			}
		} finally {
			log.debug("[startGame] END");
		}
		
	}
	
	/**
	 * Shortens long names for the name labels. A name within PLAYER_NAME_LETTERS_LIMIT is kept as
	 * is, and a single long word becomes its first six characters plus three dots. Otherwise the
	 * first word becomes its initial and a dot, the rest are joined with dots and cut to five
	 * characters, and two dots follow. For example, Alpha Beta Gamma gives A. plus Beta. plus two
	 * dots, which is A.Beta...
	 */
	private String getPlayerNameToPrint(String name) {
		log.debug("[getPlayerNameToPrint] INIT with playerName: " + name);
		String playerName = name;
		try {
			if (playerName.length() <= Utilities.PLAYER_NAME_LETTERS_LIMIT) {
				return playerName;
			}
			if (!playerName.contains(" ")) {
				playerName = playerName.substring(0, 6);
				playerName = playerName + "...";
				return playerName;
			}
			String[] splitted = playerName.split(" ");
			String last = "";
			String start = playerName;
			for (int i = 0; i < splitted.length; i++) {
				if (i == 0) {
					start = splitted[0].substring(0, 1) + ".";
				} else {
					last += splitted[i] + ".";
				}
			}
			if (last.length() > 5) {
				last = last.substring(0, 5);
			}
			playerName = start + last + "..";
			
			return playerName;
		} finally {
			log.debug("[getPlayerNameToPrint] END with result: " + playerName);
		}
	}
	/**
	 * Puts a round profile picture into imgView. With no photo uri, the default icon is used and
	 * cached on the player, and a cached round image is reused when present. Otherwise the photo
	 * is loaded asynchronously through ImageManager, and the callback rounds it, falling back to
	 * the default icon when no drawable comes back.
	 */
	private void setProfileImageFromUri(final Player player, final ImageView imgView) {
		log.debug("[setProfileImageFromUri] " + "INIT");
		if (player == null || player.getPlPhotoUri() == null) {
			log.debug("[setProfileImageFromUri] " + "Player photo uri is null");
			Bitmap mask = BitmapFactory.decodeResource(activity.getResources(), R.drawable.none_profile_icon);
			RoundImage roundImage = new RoundImage(mask);
			imgView.setImageDrawable(roundImage);
			if (player != null) {
				player.setRoundImage(roundImage);
			}
			return;
		}
		if (player.getRoundImage() != null) {
			log.debug("[setProfileImageFromUri] " + "Player rounded photo is created before. I'm using it");
			setRoundProfileImg(player.getRoundImage(), imgView);
			return;
		}
		log.debug("[setProfileImageFromUri] Creating rounded photo for player " + player.getName());
		ImageManager.create(activity).loadImage(new ImageManager.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
				try {
					if (drawable == null) {
						// No profile pic found let's create one
						log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + "drawable is null");
						Bitmap mask = BitmapFactory.decodeResource(activity.getResources(), R.drawable.none_profile_icon);
						prepareAndSetRoundImage(player, imgView, mask, true);
					} else {
						// pc photo found, let's use it
						log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + "drawable is not null");
						// The loaded drawable is treated as a BitmapDrawable; any exception in the
						// callback is only logged.
						Bitmap profileBtmp = ((BitmapDrawable) drawable).getBitmap();
						prepareAndSetRoundImage(player, imgView, profileBtmp, true);
					}	
				} catch (final Exception e) {
					log.error("onImageLoaded", e);
				}
			}
		}, player.getPlPhotoUri());
		log.debug("[setProfileImageFromUri] " + "END");
	}
	
	/**
	 * Prepare and set profile img
	 * @param p
	 * @param img
	 * @param profileBtmp
	 * @param isDbBitmap
	 */
	private void prepareAndSetRoundImage(Player p, ImageView img, Bitmap profileBtmp, boolean isDbBitmap) {
		// A null bitmap leaves the view unchanged. isDbBitmap decides whether the round image is
		// cached on the player; both callers here pass true.
		log.debug("[prepareAndSetRoundImage] INIT with profileBtmp = " + profileBtmp);
		if (null != profileBtmp) {
			RoundImage roundImage = new RoundImage(profileBtmp);
			if (isDbBitmap) {
				p.setRoundImage(roundImage);
			}
			setRoundProfileImg(roundImage, img);
		}
		log.debug("[prepareAndSetRoundImage] " + "END");
	}
	
	private void setRoundProfileImg(RoundImage roundImage, ImageView img) {
		log.debug("[setRoundProfileImg] " + "INIT");
		try {
			img.setImageDrawable(roundImage);
		} finally {
			log.debug("[setRoundProfileImg] " + "END");
		}
	}
	
	/**
	 * Builds N|index|id|C|cards|true, for example N|0|<id>|C|[c1, c2]|true, whose last field makes
	 * the receiver empty its deck. With no cards the C part is left out, giving N|0|<id>||true,
	 * which the receiver ignores.
	 */
	private void sendLastTurnRealiableMsgToPlayers(int index, String playerId, String playerCards) {
		log.debug("[sendLastTurnRealiableMsgToPlayers] " + "INIT");
		try {
			String cardsM = OPERATION_NEW_TURN_HEADER + MESSAGE_DELIMITER + index + MESSAGE_DELIMITER + playerId + MESSAGE_DELIMITER; 
			if (playerCards != null && !playerCards.isEmpty()) {
				cardsM += CARDS_MSG_HEADER + MESSAGE_DELIMITER + playerCards;
			}
			cardsM += MESSAGE_DELIMITER + TRUE_STR;
			sendRealiableMsgToPlayers(null, -1, null, null, null, -1, cardsM);
		} finally {
			log.debug("[sendLastTurnRealiableMsgToPlayers] " + "END");
		}
	}
	
	/**
	 * Sends one text message to every other participant. When message is null or empty, the text
	 * is built as operation|index|playerId|C|cards|closeTableCards|starterId, with C|cards left
	 * out for empty cards. Otherwise message is sent as given and the other arguments are ignored.
	 */
	private void sendRealiableMsgToPlayers(String operation, int index, String playerId, String cardsToSend, String closeTableCards, int starterId, String message) {
		log.debug("[sendRealiableMsgToPlayers] " + "INIT");
		try {
			// For example, (N, 1, id, [c1], "", -1) gives N|1|id|C|[c1]||-1, and a null
			// closeTableCards is written as the text null.
			String cardsM = (message == null || message.isEmpty()) ? operation + MESSAGE_DELIMITER + index + MESSAGE_DELIMITER + playerId + MESSAGE_DELIMITER 
					+ ((cardsToSend == null || cardsToSend.isEmpty()) ? "" : CARDS_MSG_HEADER + MESSAGE_DELIMITER
							+ cardsToSend) + MESSAGE_DELIMITER + closeTableCards + MESSAGE_DELIMITER
					+ starterId : message;
	        log.debug("[sendRealiableMsgToPlayers] message to send: " + cardsM);
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(mMyId)) {
                    continue;
                }
                // Unresponsive and not-joined participants are handled alike. Nothing is sent to
                // them, and a matching human player is reported through onPeerLeftShowMessage.
                if (p.getStatus() == Participant.STATUS_UNRESPONSIVE) {
                	log.debug("[sendRealiableMsgToPlayers] " + "Other partecipant is unresponsive!!!");
                	for (Player pl : game.getPlayers()) {
						if (pl.getPlayerId().equals(p.getParticipantId()) && pl.isHuman()) {
							List<String> participantsToDismiss = new ArrayList<String>();
			            	participantsToDismiss.add(p.getParticipantId());
							onPeerLeftShowMessage(((MultiplRealTimeActivity) activity).room, participantsToDismiss);
						}
                	}
                	continue;
                }
                if (p.getStatus() != Participant.STATUS_JOINED || p.getStatus() == Participant.STATUS_LEFT) {
					log.debug("[sendRealiableMsgToPlayers] Player " + p.getDisplayName() +
							" with id: " + p.getParticipantId() + " index: " + index + " is not joined or has left.");
					for (Player pl : game.getPlayers()) {
						if (pl.getPlayerId().equals(p.getParticipantId()) && pl.isHuman()) {
							List<String> participantsToDismiss = new ArrayList<String>();
			            	participantsToDismiss.add(p.getParticipantId());
							onPeerLeftShowMessage(((MultiplRealTimeActivity) activity).room, participantsToDismiss);
						}
					}
					continue;
				}
                log.debug("[sendRealiableMsgToPlayers] sending message to : "
                        + p.getDisplayName() + " with id: " + p.getParticipantId() + " index: " + index);
                    
                    // Reliable delivery, with this object as the sent callback.
                    int tokenId = Games.RealTimeMultiplayer.sendReliableMessage
                    		(mGoogleApiClient, this, cardsM.getBytes(), mRoomId, p.getParticipantId());
                log.debug("[sendRealiableMsgToPlayers] message id: "
                        + tokenId + " of message sended to partecipant id: " + p.getParticipantId());
                // Stores the sent text per recipient and per returned token.
                Map<Integer, String> m = lastMessageSent.get(p.getParticipantId());
                if (m == null) {
                    m = new HashMap<Integer, String>();
                    lastMessageSent.put(p.getParticipantId(), m);
                }
                m.put(tokenId, cardsM);
            }
        } finally {
            log.debug("[sendRealiableMsgToPlayers] " + "END");
        }
	}
	
	/**
	 * Closes any play-again dialogs and shows a popup naming the opponent, which is player 1 when
	 * myIndex is 0 and player 0 otherwise; it is dismissed after 4 s. peersWhoLeft is only logged.
	 * Does nothing before a game exists.
	 */
	public void onPeerLeftShowMessage(Room room, List<String> peersWhoLeft) {
		log.debug("[onPeerLeftShowMessage] room: " + room + " | peersWhoLeft: " + peersWhoLeft);
		try {
			if (game == null || game.getPlayers() == null) {
				return;
			}
			closeStartNewGameRequestDialog();
			closeWaitingOtherPlayerMessage();
			closeOtherPlayerDoasNotConfirmDialog();
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_msg_popup);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			Player firstPlayerTmp = game.getPlayers()[0];
			Player otherPlayerTmp = null;
			if (myIndex == 0) {
				otherPlayerTmp = game.getPlayers()[1];
			} else {
				otherPlayerTmp = firstPlayerTmp;
			}
			final Player otherPlayer = otherPlayerTmp;
			LinearLayout msgListView = (LinearLayout) dialog.findViewById(R.id.msgListView);
			TextView tvMsg = new TextView(activity);
			tvMsg.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tvMsg.setTextColor(Color.parseColor("#FFFFFF"));
			tvMsg.setText(otherPlayer.getName() + " " + activity.getString(R.string.playerLeftRoomMsg));
			msgListView.addView(tvMsg);
			dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
			dialog.show();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						log.warn("[onPeerLeftShowMessage] Error dismissing dialog", e);
					}
				}
			}, 4000);
		} finally {
			log.debug("[onPeerLeftShowMessage] " + "END");
		}
	}
	
	/**
	 * Asks whether to play again. No leaves the room and closes the activity. Yes marks the local
	 * player ready and calls requestingNewGame, but only when billing allows another multiplayer
	 * game; otherwise the dialog just closes.
	 */
	public void startNewGameRequestShowMessage() {
		log.debug("[startNewGameRequestShowMessage] " + "INIT");
		try {
			if (game == null || game.getPlayers() == null) {
				return;
			}
			startNewGameRequestDialog = Utilities.prepareYesNoPopup(activity, activity.getString(R.string.new_game_request_text));
			ImageView koImage = (ImageView) startNewGameRequestDialog.findViewById(R.id.ko_image);
			ImageView okImage = (ImageView) startNewGameRequestDialog.findViewById(R.id.ok_image);
			koImage.setVisibility(View.VISIBLE);
			okImage.setVisibility(View.VISIBLE);
			
			koImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeStartNewGameRequestDialog();
					((MultiplRealTimeActivity) activity).leaveRoom();
					((MultiplRealTimeActivity) activity).switchToScreen(R.id.screen_main);
					activity.finish();
				}
			});
			okImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startNewGameRequestDialog.dismiss();
					if (((MultiplRealTimeActivity) activity).mBillUtil.canPlayMultiplayer()) {
						playersReadyForNewGame.add(players[myIndex]);
						requestingNewGame();
					}
				}
			});
			startNewGameRequestDialog.show();
			
			
		} finally {
			log.debug("[startNewGameRequestShowMessage] " + "END");
		}
	}
	
	/**
	 * Dismisses the dialog if one was created; the field keeps its reference.
	 */
	private void closeStartNewGameRequestDialog() {
		log.debug("[closeStartNewGameRequestDialog] " + "INIT");
		try {
			if (startNewGameRequestDialog != null) {
				startNewGameRequestDialog.dismiss();
			}
		} finally {
			log.debug("[closeStartNewGameRequestDialog] " + "INIT");
		}
	}
	
	/**
	 * Announces readiness with L|myIndex|myId. If the opponent's L already arrived, the list is
	 * full: it is cleared and the hand initiator starts the game. Otherwise a waiting dialog with
	 * only a cancel button is shown, and after 20 s the player is sent back to the main screen
	 * unless both became ready or the player left.
	 */
	private void requestingNewGame() {
		log.debug("[requestingNewGame] " + "INIT");
		try {
			String cardsM = OPERATION_WANT_PLAY_NEW_GAME_HEADER + MESSAGE_DELIMITER + myIndex + MESSAGE_DELIMITER + mMyId;
			sendRealiableMsgToPlayers(null, -1,
					null, null, null, -1, cardsM);
			if (playersReadyForNewGame.size() >= Game.PLAYERS_NUMBER) {
				playersReadyForNewGame.clear();
				((MultiplRealTimeActivity) activity).amITheInitiator = iAmHandInitiator;
	            if (((MultiplRealTimeActivity) activity).amITheInitiator) {
	                startNewGame();
	            }
	            return;
			}
			waitingNewGameOtherPlayerDialog = Utilities.prepareYesNoPopup(activity, activity.getString(R.string.new_game_waiting_other_player_text));
			ImageView koImage = (ImageView) waitingNewGameOtherPlayerDialog.findViewById(R.id.ko_image);
			ImageView okImage = (ImageView) waitingNewGameOtherPlayerDialog.findViewById(R.id.ok_image);
			koImage.setVisibility(View.VISIBLE);
			okImage.setVisibility(View.INVISIBLE);
			
			koImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					thisPlayerExitedGame = true;
					((MultiplRealTimeActivity) activity).leaveRoom();
					waitingNewGameOtherPlayerDialog.dismiss();
					((MultiplRealTimeActivity) activity).switchToScreen(R.id.screen_main);
					activity.finish();
				}
			});
			waitingNewGameOtherPlayerDialog.show();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Both outcomes reset the ready list and the exit flag for the next round.
						if (thisPlayerExitedGame || playersReadyForNewGame.size() >= Game.PLAYERS_NUMBER) {
							playersReadyForNewGame.clear();
							thisPlayerExitedGame = false;
							return;
						}
						otherPlayerDoasNotConfirmNewGame();
					} catch (Exception e) {
						log.warn("[requestingNewGame] Error dismissing dialog", e);
					}
				}
			}, 20000);
		} finally {
			log.debug("[requestingNewGame] " + "END");
		}
	}
	
	private void closeWaitingOtherPlayerMessage() {
		log.debug("[closeWaitingOtherPlayerMessage] " + "INIT");
		try {
			if (waitingNewGameOtherPlayerDialog != null) {
				waitingNewGameOtherPlayerDialog.dismiss();
			}
		} finally {
			log.debug("[closeWaitingOtherPlayerMessage] " + "END");
		}
	}
	
	/**
	 * Replaces the waiting dialog with a notice that has no buttons. After 4 s it leaves the room,
	 * shows the main screen and closes the activity.
	 */
	private void otherPlayerDoasNotConfirmNewGame() {
		log.debug("[otherPlayerDoasNotConfirmNewGame] " + "INIT");
		try {
			closeWaitingOtherPlayerMessage();
			otherPlayerDoasNotConfirmDialog = Utilities.prepareYesNoPopup(activity, activity.getString(R.string.new_game_other_player_not_confirm_text));
			ImageView koImage = (ImageView) otherPlayerDoasNotConfirmDialog.findViewById(R.id.ko_image);
			ImageView okImage = (ImageView) otherPlayerDoasNotConfirmDialog.findViewById(R.id.ok_image);
			koImage.setVisibility(View.INVISIBLE);
			okImage.setVisibility(View.INVISIBLE);
			otherPlayerDoasNotConfirmDialog.show();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						closeOtherPlayerDoasNotConfirmDialog();
						((MultiplRealTimeActivity) activity).leaveRoom();
						((MultiplRealTimeActivity) activity).switchToScreen(R.id.screen_main);
						activity.finish();
					} catch (Exception e) {
						log.warn("[otherPlayerDoasNotConfirmNewGame] Error dismissing dialog", e);
					}
				}
			}, 4000);
		} finally {
			log.debug("[otherPlayerDoasNotConfirmNewGame] " + "END");
		}
	}
	
	private void closeOtherPlayerDoasNotConfirmDialog() {
		log.debug("[closeOtherPlayerDoasNotConfirmDialog] " + "INIT");
		try {
			if (otherPlayerDoasNotConfirmDialog != null) {
				otherPlayerDoasNotConfirmDialog.dismiss();
			}
		} finally {
			log.debug("[closeOtherPlayerDoasNotConfirmDialog] " + "END");
		}
	}
	
	@Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
    }
	
	/**
	 * Stops the previous chronometer and lets the superclass mark the active layout. It then shows
	 * the chronometer beside the active player, frame 1 when that player is local (bottom) and
	 * frame 0 when remote (top), and starts a new countdown in it.
	 */
	@Override
	protected void setActiveLayoutToPlay(int index) {
		log.debug("[setActiveLayoutToPlay] " + "INIT");
		try {
			// resets last chronometer
			stopChronometer();
			super.setActiveLayoutToPlay(index);
			FrameLayout chronometerFrame = chronometerFrame_0;
			TextView chronometerTxt = chronometerText_0;
			switch (myIndex) {
			case 0:
				switch (index) {
				case 0:
					// active index 0
					chronometerFrame = chronometerFrame_1;
					chronometerTxt = chronometerText_1;
					break;
				case 1:
					// active index 1
					chronometerFrame = chronometerFrame_0;
					chronometerTxt = chronometerText_0;
					break;
				}
				break;
			case 1:
				switch (index) {
				case 0:
					// active index 0
					chronometerFrame = chronometerFrame_0;
					chronometerTxt = chronometerText_0;
					break;
				case 1:
					// active index 1
					chronometerFrame = chronometerFrame_1;
					chronometerTxt = chronometerText_1;
					break;
				}
				break;
			}
			chronometerFrame.setVisibility(View.VISIBLE);
			startChronometer(chronometerTxt);
		} finally {
			log.debug("[setActiveLayoutToPlay] " + "END");
		}
	}
	
	/**
	 * Cancels the running timer so its onFinish cannot fire, then hides both frames; when no timer
	 * is running it only hides them.
	 */
	public void stopChronometer() {
		log.debug("[stopChronometer] " + "INIT");
		try {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			chronometerFrame_1.setVisibility(View.GONE);
			chronometerFrame_0.setVisibility(View.GONE);
		} finally {
			log.debug("[stopChronometer] " + "END");
		}
	}
	
	/**
	 * Counts MILLISECONDS_TIME_LIMIT down in TICK_TIME_INTERVAL steps and shows the seconds part
	 * of the time left. For example, 39500 ms gives 39 minus 0, shown as 39. A fixed locale keeps
	 * the digits independent of device settings. At the end it shows 00 and calls
	 * chronometerFinished.
	 */
	private void startChronometer(final TextView textView) {
		log.debug("[startChronometer] " + "INIT");
		try {
			countDownTimer = 
					  new CountDownTimer(MILLISECONDS_TIME_LIMIT, TICK_TIME_INTERVAL) {

					     public void onTick(long millisUntilFinished) {
					    	 textView.setText(String.format(Locale.ITALIAN, CHRONO_FORMAT,
					    			 TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))); 
					     }

					     public void onFinish() {
					         textView.setText("00");
					         chronometerFinished();
					     }
					  }.start();
		} finally {
			log.debug("[startChronometer] " + "END");
		}
	}
	
	/**
	 * Runs when a turn times out and, in every branch, ends play through
	 * showMsgInterruptingPlaying. Only the message differs: a lost local connection is checked
	 * first, then the local player's own timeout, and otherwise the opponent's timeout is
	 * reported.
	 */
	private void chronometerFinished() {
		log.debug("[chronometerFinished] " + "INIT");
		try {
			// if the connection lost, returns
			if (!amIStillConnectedToRoom()) {
				showMsgInterruptingPlaying(activity.getString(R.string.connection_instable_msg));
				return;
			}
			// I exceeded maximum time
			if (activePlayerIndex == myIndex) {
				showMsgInterruptingPlaying(activity.getString(R.string.your_maximum_time_exceeded_msg));
				return;
			}
			if (!isOpponentStillConnectedToRoom()) {
				showMsgInterruptingPlaying(activity.getString(R.string.other_maximum_time_exceeded_msg));
				return;
			}
			showMsgInterruptingPlaying(activity.getString(R.string.other_maximum_time_exceeded_msg));
		} finally {
			log.debug("[chronometerFinished] " + "END");
		}
	}
	
	/**
	 * Shows msg in a popup. After 4 s it dismisses the popup and quits the game through the
	 * activity, even if the dismissal throws.
	 */
	private void showMsgInterruptingPlaying(String msg) {
		log.debug("[showMsgInterruptingPlaying] " + "INIT");
		try {
			final Dialog dialog = new Dialog(activity);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.custom_msg_popup);
	        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	        TextView tvMsg = (TextView) dialog.findViewById(R.id.msgText);
	        tvMsg.setText(msg);
	        dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
	        dialog.show();
	        Handler h = new Handler();
	        h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						log.warn("[showMsgNotConnected] Error dismissing dialog", e);
					}
					((MultiplRealTimeActivity) activity).quitGame(null);
				}
			}, 4000);
		} finally {
			log.debug("[showMsgInterruptingPlaying] " + "END");
		}
	}
	
	/**
	 * Checks the local participant and returns false if the network is down or the participant is
	 * not connected, unresponsive or left. Returns true when the local participant is not in the
	 * list.
	 */
	private boolean amIStillConnectedToRoom() {
		log.debug("[amIStillConnectedToRoom] " + "INIT");
		boolean iAmConnected = true;
		try {
			for (Participant part : mParticipants) {
				if (part.getParticipantId().equals(mMyId)) {
					if (!Utilities.isNetworkAvailable(activity) || !part.isConnectedToRoom() || 
							part.getStatus() == Participant.STATUS_UNRESPONSIVE || part.getStatus() == Participant.STATUS_LEFT) {
						iAmConnected = false;
					}
					break;
				}
			}
		} finally {
			log.debug("[amIStillConnectedToRoom] " + "END with iAmConnected: " + iAmConnected);
		}
		return iAmConnected;
	}
	
	/**
	 * Applies the same checks to the first participant that is not local; returns true when there
	 * is none.
	 */
	private boolean isOpponentStillConnectedToRoom() {
		log.debug("[isOpponentStillConnectedToRoom] " + "INIT");
		boolean isConnected = true;
		try {
			for (Participant part : mParticipants) {
				if (part.getParticipantId().equals(mMyId)) {
					continue;
				}
				// only the first opponent is checked
				if (!Utilities.isNetworkAvailable(activity) || !part.isConnectedToRoom() || 
						part.getStatus() == Participant.STATUS_UNRESPONSIVE || part.getStatus() == Participant.STATUS_LEFT) {
					isConnected = false;
				}
				break;
			}
		} finally {
			log.debug("[isOpponentStillConnectedToRoom] " + "END with isConnected: " + isConnected);
		}
		return isConnected;
	}
	
}
