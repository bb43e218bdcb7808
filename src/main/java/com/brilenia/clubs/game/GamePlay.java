/*
 * Runs the shared flow of a two-player card game in which a hand card captures center cards whose
 * values add up to its own, leaving each variant's rules to subclass hooks. start reads the player
 * names, runs init once, and postInit sizes cards to the screen before scheduling startGame.
 * startGame resets counters when isNewGame is set and then calls startPlaying, which deals through
 * game and hands control to specificStartPlaying and playNext. Clicks on hand cards (animatedView)
 * and center cards (centerAnimatedViews) build a selection whose sum validateCombination checks,
 * and throwCard commits it and schedules nextPlayer. updateScore, setHandFinalScore,
 * updateTotScore and someoneWins turn gathered cards into hand, total and leaderboard scores.
 */
package com.brilenia.clubs.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.brilenia.clubs.R;
import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.containers.PointsContainer;
import com.brilenia.clubs.containers.SelectionContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.MultiPlayerGamePlay;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;
import com.brilenia.clubs.util.AnimationsUtil;
import com.brilenia.clubs.util.CardMovingMediator;
import com.brilenia.clubs.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This is the base class for all games
 */
public abstract class GamePlay {
    /**
     * Intent extra key that start uses to read the string array of player names.
     */
    public final static String PLAYER_NAMES = "playerNames";
    /**
     * Leaderboard points per second left of the 30-second turn window in updateTurnTimeScore; with
     * 1, a turn finished after 12 seconds adds 18.
     */
    protected static final int TIME_SCORE_MULTIPLIER = 1;
    /**
     * Number of coins that removeCoins takes through the activity's billing helper on each call.
     */
    private static final int COINS_MULTIPLAYER_SUBSTRACT = 1;
    private final static LocalLog log = new LocalLog(GamePlay.class);
    /**
     * Holds the players and deals the cards; it must be set before startGame, which reads its
     * players and calls distributeCards through startPlaying.
     */
    public Game game;
    protected final static float GET_COIN_LIMIT = .95f;
    protected static final int TEN_OF_DIAMONDS_POINTS = 1;
    protected static final int TWO_OF_CLUBS_POINTS = 1;
    protected static final int CLUBS_POINTS = 1;
    protected static final int CARDS_POINTS = 2;
    /**
     * Multipliers that updateTotScore applies to a finished hand's points: 3 points become 9, 4
     * become 160, 5 become 250, and any other count is doubled by LOW_POINTS_SCORE_MULTIPLIER.
     */
    protected static final int FOUR_POINTS_SCORE_MULTIPLIER = 40;
    protected static final int FIVE_POINTS_SCORE_MULTIPLIER = 50;
    protected static final int THREE_POINTS_SCORE_MULTIPLIER = 3;
    protected static final int LOW_POINTS_SCORE_MULTIPLIER = 2;
    /**
     * Leaderboard points added straight away, with no multiplier, when the local player gathers
     * the ten of diamonds or the two of clubs in updateScore.
     */
    protected static final int TEN_OF_DIAMONDS_SCORE = 40;
    protected static final int TWO_OF_CLUBS_SCORE = 40;
    /**
     * Delays in milliseconds for Handler.postDelayed: LOW_ELAPSE spaces a throw from nextPlayer
     * and the score animations, and LARGE_TIME_ELAPSE spaces postInit from startGame.
     */
    protected static final int LOW_ELAPSE = 500;
    protected static final int TIME_ELAPSE = 800;
    protected static final int LARGE_TIME_ELAPSE = 1200;
    protected static final int MORE_LARGE_TIME_ELAPSE = 1500;
    protected CardMovingMediator mediator;
    protected String myName;
    protected String[] playersName;
    protected boolean gameStarted = false;
    protected boolean smallThrown = false;
    protected boolean extraSmallThrown = false;
    protected Button throwBtn, startnewHandBtn;
    protected ImageView startNewHandArrow;
    protected FrameLayout points_screen, points_screen_modal;
    protected TextView myTotalPoints, otherTotalPoints, yourScoreInSPl, yourScoreInMlpt, yourScoreInPointsTb, highScoreInSPl, highScoreInSMltp, highScoreInPointsTb;
    protected LinearLayout myPoints, otherPoints;
    /**
     * The hand card the local player has selected; its tag holds the card image name that
     * validateCombination and the center click handler compare against. It is null when no hand
     * card is selected.
     */
    protected View animatedView;
    /**
     * Center cards currently selected for capture, kept in selection order; animateCenterCards
     * toggles membership and validateCombination adds up their card values.
     */
    protected List<View> centerAnimatedViews = new ArrayList<>();
    protected List<View> centerCheckedViews, centerConfirmedViews;
    protected Drawable fullCardDrw;
    /**
     * Screen dimensions; the height at index 1 is compared with 240 and 350 by getDimensionOffset
     * and getFoolDimensionOffset to choose the small layouts.
     */
    protected int[] displayDim = new int[2];
    /**
     * isNewGame makes startGame do a full reset and is cleared there. throwPending is true during
     * the LOW_ELAPSE gap between throwCard and nextPlayer, and hand-card clicks are ignored while
     * it is set.
     */
    protected boolean totScoreUpdated = false, isNewGame = true, pointsSended = false, alwaysFirst = true, alwaysLast = true, first4CardsGetted = false, lastHand = false, throwPending = false;
    protected FrameLayout screen_game_main;
    protected LinearLayout screen_wait;
    /**
     * The Hand counters restart every hand, the TotScore counters add up game points over all
     * hands, and leaderBoardTotScore is a separate weighted score that feeds the score views and
     * the high-score check.
     */
    protected int myTotScore = 0, myHandScore = 0, myClubsNumber = 0, myCardsGatheredNumber = 0,
            othersTotScore = 0, othersHandScore = 0, othersClubsNumber = 0,
            othersCardsGatheredNumber = 0, leaderBoardTotScore = 0, lastGatheredIndex = -1;
    int centerLayoutCountChld = 0;
    /**
     * One PointsContainer per hand for each side, added by initNewHandScore. The last element is
     * the current hand, so updateScore and setHandFinalScore need each list to be non-empty.
     */
    protected List<PointsContainer> myHandsScore = new ArrayList<>(), othersHandsScore = new ArrayList<>();
    protected boolean iHave2OfClubs = false, iHave10OfDiamonds = false;
    protected TextView player_0, player_1, points_pl_name_0, points_pl_name_1;
    protected Activity activity;
    protected LinearLayout topCardsLayout, centerCardsLayout, bottomCardsLayout, topInfoLayout,
            bottomDeckLayout, topDeckLayout, pointsDivider;
    protected FrameLayout gatheredCardsTop, gatheredCardsBottom, topLayoutAll, tavolo;
    private Calendar startTurnCal, endTurnCal;
    protected double screenInches;
    protected FrameLayout gameOverLabel;
    protected TextView winOrLoseMsg;
    protected GoogleApiClient mGoogleApiClient;
    protected List<String> allCardsThrown;
    protected TextView clubsCountBottom, cardsCountBottom, clubsCountTop, cardsCountTop;
    protected TextView pointsTitle;
    protected ScrollView POINTS_SCROLLER_ID;
    protected ImageView diamonds_icon_bottom, clubs_icon_bottom, diamonds_icon_top, clubs_icon_top, music_black_icon, no_music_black_icon,
            sounds_black_icon, no_sounds_black_icon;
    protected Handler mHandler;
    protected TextView coins_in_game;
    /**
     * activePlayerIndex -1 means nobody is playing yet. myIndex is the local player's seat (0 or
     * 1) and is compared with activePlayerIndex to accept clicks and to choose the top or bottom
     * side for scores.
     */
    protected int activePlayerIndex = -1, myIndex = 1, resolutionDensity;
    /**
     * -1 means no starter has been chosen yet; setRandomStarterIndex only draws a new one while it
     * is -1.
     */
    protected Integer starterIndex = -1;
    protected Player[] players;
    /**
     * Alpha levels: selected cards fade from FULL_ALPHA to HALF_ALPHA, and the suit icons stay at
     * SUIT_ICONS_NOT_FULL_ALPHA until their card is gathered.
     */
    protected float FULL_ALPHA = 1, HALF_ALPHA = 0.5f, THREE_QUARTER_ALPHA = 0.75f, SUIT_ICONS_NOT_FULL_ALPHA = 0.30f;
    /**
     * Image name of the card whose drawable postInit measures, as the reference size for all card
     * faces.
     */
    protected String baseDimensionsCardName = "c01";
    protected float totCoinsGained = 0, coinsGained = 0;
    protected int accumulativeCoinsGained = 0;
    protected boolean isMultiPlayer = false;
    protected int[] relativeCardDim = null;
    /**
     * othersLinearTMargin is derived in postInit from relativeBackDimPercent and stays 1 when that
     * percent is outside 1..99.
     */
    protected int othersLinearTMargin = 1, smallDimension = 12, relativeCardDimPercent = 0, relativeBackDimPercent = 0;
    protected int[] relativeBackDim = null;
    protected Drawable fullBackCardDrw = null;
    protected SelectionContainer selectionAuto = null;
    /**
     * Capture options filled in by subclass code. The click handlers read it this way: null or
     * empty means a plain throw, one entry is selected automatically, and more than one makes the
     * player pick the center cards.
     */
    protected LinkedList<CanThrowContainer> iCanThrowCombinations = null;
    /**
     * The hint dialog shown by openSelectBalloon when several captures are possible; it is null
     * while no dialog is open.
     */
    private Dialog selectFromCenterBallon = null;
    /**
     * Set the first time testHighScore beats the shown high score, so the sound plays once;
     * nothing in this class clears it.
     */
    boolean highScoreSoundPlayed = false;
    SharedPreferences preferences;

    /**
     * Only stores the activity and API client; nothing is read or drawn until start is called.
     */
    public GamePlay(Activity activity, GoogleApiClient mGoogleApiClient) {
        this.activity = activity;
        this.mGoogleApiClient = mGoogleApiClient;
    }

    public void start() {
        log.debug("[start] no param " + "INIT");
        try {
            mHandler = new Handler();
            Intent intent = this.activity.getIntent();
            // The name from the intent is replaced by the stored preference when preferences are
            // available, and the preference default is an empty string.
            this.myName = intent.getStringExtra("com.brilenia.clubs.PlayerNAME");
            this.playersName = intent.getStringArrayExtra(PLAYER_NAMES);
            this.preferences = this.activity.getSharedPreferences(
                    this.activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            if (this.preferences != null) {
                this.myName = this.preferences.getString(this.activity.getString(R.string.player_name_key), "");
            }

            // A players array assigned before start marks a multiplayer game; someoneWins uses
            // this flag for the extra 11-point threshold.
            this.isMultiPlayer = this.players != null;

            // init runs only on the first start call, so later calls reuse the views it set up and
            // only postInit runs again.
            if (!this.gameStarted) {
                init();
                this.gameStarted = true;
            }
            postInit();
        } finally {
            log.debug("[start] no param " + "END");
        }
    }

    /**
     * Sizes the card faces and backs to the screen, refreshes the sound icons and, after
     * LARGE_TIME_ELAPSE milliseconds, starts the game on a fresh Handler. It needs the views that
     * init sets up.
     */
    private void postInit() {
        log.debug("[postInit] " + "INIT");
        try {
            initMusicAndSoundsIcons();

            fullCardDrw = Utilities.getDrawableObj(this.activity, baseDimensionsCardName);
            relativeCardDim = getDrawableRelativeDimensions(fullCardDrw);

            // The percent is the scaled height over the intrinsic height; for example 222 over 300
            // gives 74, and the result is 0 when both are equal.
            relativeCardDimPercent = getRelativeDimDiffPercent(fullCardDrw.getIntrinsicHeight(), this.relativeCardDim[1]);
            fullBackCardDrw = Utilities.getDrawableObj(this.activity, Card.getBlueBackVertImg());

            relativeBackDim = getDrawableRelativeDimensions(fullBackCardDrw);
            relativeBackDimPercent = getRelativeDimDiffPercent(fullBackCardDrw.getIntrinsicHeight(), this.relativeBackDim[1]);

            if (this.relativeBackDimPercent > 0 && this.relativeBackDimPercent < 100) {
                // The base value -40 is scaled by the percent with integer arithmetic, so a
                // percent of 74 gives -2960 / 100 = -29 as the margin.
                this.othersLinearTMargin = (int) getRelDimensionFromPercent(-40, this.relativeBackDimPercent);
             }

            // When postInit is reached from start, gameStarted is already true, so init does not
            // run a second time here.
            if (!this.gameStarted) {
                this.init();
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startGame(null);
                }
            }, LARGE_TIME_ELAPSE);
        } finally {
            log.debug("[postInit] " + "END");
        }

    }

    /**
     * Prepares a round: hides game-over, loads the leaderboard high score when the Google client
     * is connected, resets all counters and views if isNewGame is set, clears the per-round state
     * and then deals through startPlaying. It is used both as a click handler and from postInit
     * and startNewHand.
     */
    public void startGame(View v) {
        log.debug("[startGame] " + "INIT");
        try {
            this.gameOverLabel.setVisibility(View.GONE);
            this.pointsTitle.setVisibility(View.VISIBLE);

            if (this.startnewHandBtn != null)
                this.startnewHandBtn.setText(this.activity.getString(R.string.btn_start_new_hand_text));

            this.totScoreUpdated = false;

            // Leaderboard errors are logged and swallowed so that a failure there does not stop
            // the game from starting.
            try {
                GoogleApiClient googleApiClient = null;
                if (this.activity instanceof SinglePlGameActivity)
                    googleApiClient = ((SinglePlGameActivity) this.activity).getMGoogleApiClient();
                else if (this.activity instanceof MultiplRealTimeActivity)
                    googleApiClient = ((MultiplRealTimeActivity) this.activity).getMGoogleApiClient();

                // The single-player or multiplayer high-score view is filled together with the one
                // on the points table; the ranking id follows the activity type.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    int rankingId = this.activity instanceof SinglePlGameActivity ? R.string.singleplayer_ranking_id :
                            R.string.multiplayer_ranking_id;
                    List<TextView> txtView = new ArrayList<>();
                    txtView.add(this.activity instanceof SinglePlGameActivity ? this.highScoreInSPl : this.highScoreInSMltp);
                    txtView.add(this.highScoreInPointsTb);
                    Utilities.prepareLeaderboardHighScore(this.activity, googleApiClient, rankingId, txtView);
                }
            } catch (Exception ex) {
                log.error("[startGame] " + "Error.", ex);
            }

            if (this.isNewGame) {
                ///RESET GAME
                /////////////////////////////////
                this.centerCardsLayout.removeAllViews();
                // Index 0 of each gathered-cards frame is kept and only the cards stacked after it
                // are removed, which keeps addView2Gathered's margin stacking starting from that
                // first child.
                this.gatheredCardsTop.removeViews(1, this.gatheredCardsTop.getChildCount() - 1);
                this.gatheredCardsBottom.removeViews(1, this.gatheredCardsBottom.getChildCount() - 1);
                this.pointsSended = false;
                this.leaderBoardTotScore = 0;
                this.myTotScore = 0;
                this.myHandScore = 0;
                this.myHandsScore.clear();
                this.myClubsNumber = 0;
                this.myCardsGatheredNumber = 0;
                this.iHave2OfClubs = false;
                this.iHave10OfDiamonds = false;

                this.othersTotScore = 0;
                this.othersHandsScore.clear();
                this.othersHandScore = 0;
                this.othersClubsNumber = 0;
                this.othersCardsGatheredNumber = 0;

                this.cardsCountTop.setText("00");
                this.clubsCountTop.setText("00");
                this.clubs_icon_top.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);
                this.diamonds_icon_top.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);

                this.cardsCountBottom.setText("00");
                this.clubsCountBottom.setText("00");
                this.clubs_icon_bottom.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);
                this.diamonds_icon_bottom.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);

                this.points_screen.setVisibility(View.GONE);
                this.startNewHandArrow.setVisibility(View.GONE);
                this.points_screen_modal.setVisibility(View.GONE);

                this.isNewGame = false;
                this.activePlayerIndex = -1;
                alwaysFirst = true;
                alwaysLast = true;
                // The game's players have their points reset alongside the local counters, so both
                // start a new game from zero.
                for (Player player : this.game.getPlayers())
                    player.setPoints(0);

                // Clearing highScoreDone lets testHighScore report a new high score again in the
                // new game, while highScoreSoundPlayed stays set.
                this.highScoreDone = false;
                totCoinsGained = 0;
                coinsGained = 0;
                accumulativeCoinsGained = 0;
                this.first4CardsGetted = false;
                centerLayoutCountChld = 0;
                // In multiplayer only the initiator draws a starter, after forcing starterIndex
                // back to -1; the other device keeps its current value. In single player
                // starterIndex is not reset here, so a draw happens only while it is still -1.
                if (this.activity instanceof MultiplRealTimeActivity) {
                    if (((MultiplRealTimeActivity) this.activity).amITheInitiator) {
                        this.starterIndex = -1;
                        setRandomStarterIndex();
                    }
                } else {
                    setRandomStarterIndex();
                }
                // Both lists are cleared once more just before initNewHandScore, so a new game
                // starts with exactly one PointsContainer per side.
                this.myHandsScore.clear();
                this.othersHandsScore.clear();

                initNewHandScore();
            }

            if (this.allCardsThrown != null) {
                this.allCardsThrown.clear();
            }
            if (this.animatedView != null)
                this.animatedView = null;

            this.lastHand = false;
            // lastGatheredIndex is reset only until the first four cards have been gathered; after
            // that it carries into the round.
            if (!this.first4CardsGetted)
                this.lastGatheredIndex = -1;

            startPlaying();
        } finally {
            log.debug("[startGame] " + "END");
        }

    }

    public abstract void resetAllGame();

    /**
     * Starts another hand within the same game: adds a new PointsContainer per side, clears
     * per-hand counters and gathered-card views and keeps the total scores. In multiplayer only
     * the initiator calls startGame, and the activity must then be a MultiplRealTimeActivity or
     * the cast fails.
     */
    public void startNewHand(View v) {
        log.debug("[startNewHand] " + "INIT");
        try {
            initNewHandScore();

            this.first4CardsGetted = false;

            this.gatheredCardsTop.removeViews(1, this.gatheredCardsTop.getChildCount() - 1);
            this.gatheredCardsBottom.removeViews(1, this.gatheredCardsBottom.getChildCount() - 1);

            this.myHandScore = 0;
            this.myClubsNumber = 0;
            this.myCardsGatheredNumber = 0;
            this.iHave2OfClubs = false;
            this.iHave10OfDiamonds = false;
            this.othersHandScore = 0;
            this.othersClubsNumber = 0;
            this.othersCardsGatheredNumber = 0;

            this.cardsCountTop.setText("00");
            this.clubsCountTop.setText("00");
            this.clubs_icon_top.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);
            this.diamonds_icon_top.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);

            this.cardsCountBottom.setText("00");
            this.clubsCountBottom.setText("00");
            this.clubs_icon_bottom.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);
            this.diamonds_icon_bottom.setAlpha(this.SUIT_ICONS_NOT_FULL_ALPHA);

            this.points_screen.setVisibility(View.GONE);
            this.startNewHandArrow.setVisibility(View.GONE);
            this.points_screen_modal.setVisibility(View.GONE);

            if (this instanceof MultiPlayerGamePlay) {
                log.debug("[startNewHand] " + "Instance of MultiPlayerGamePlay");
                if (((MultiplRealTimeActivity) this.activity).amITheInitiator) {
                    log.debug("[startNewHand] " + "Calling this.startGame...");
                    startGame(v);
                }
            } else
                startGame(v);
        } finally {
            log.debug("[startNewHand] " + "END");
        }
    }

    private void startPlaying() {
        log.debug("[startPlaying] " + "INIT");
        try {
            // Cards are dealt from starterIndex before the subclass hook runs, and playNext
            // receives activePlayerIndex, which is -1 right after a new-game reset.
            this.game.distributeCards(this.starterIndex);
            Player[] players = this.game.getPlayers();
            log.debug("[startPlaying] \n\nThis is my player: " + players[myIndex].getName() + "\n\n");

            specificStartPlaying();

            playNext(this.activePlayerIndex);
        } finally {
            log.debug("[startPlaying] " + "END");
        }

    }

    protected abstract void specificStartPlaying();

    /**
     * Draws 0 or 1 with a new Random only when no starter is set, so a value already present, for
     * example one received in multiplayer, is kept.
     */
    protected void setRandomStarterIndex() {
        log.debug("[setRandomStarterIndex] " + "INIT");
        try {
            Random r = new Random();
            if (this.starterIndex == -1)
                this.starterIndex = r.nextInt(2);
        } finally {
            log.debug("[setRandomStarterIndex] " + "END" + " with starterIndex: " + this.starterIndex);
        }

    }

    protected abstract void init();

    protected abstract void playNext(int indexPlayer);

    protected abstract void nextPlayer();

    protected abstract boolean checkThrow();

    protected abstract void doThrowCard();

    protected abstract void setLayoutCards(LinearLayout layout, Player player, int index);

    /**
     * Returns a pixel offset of 8 for screens up to 240 high and 4 up to 350, and 0 otherwise or
     * for drop targets. It sets extraSmallThrown or smallThrown as a side effect even when the
     * offset is 0.
     */
    protected int getDimensionOffset(boolean forDropTarget) {
        int offset = 0;
        if (this.displayDim[1] <= 240) {
            if (!forDropTarget)
                offset = 8;

            this.extraSmallThrown = true;
        } else if (this.displayDim[1] <= 350) {
            if (!forDropTarget)
                offset = 4;

            this.smallThrown = true;
        }
        log.debug("dimensionOffset: " + offset);
        return offset;
    }

    /**
     * Delegates to getDrawableRelativeDimensions with the view's current drawable, so the result
     * holds width, height and one slot width.
     */
    protected int[] getImgViewRelativeDimensions(ImageView imgSel) {
        log.debug("[getImgViewRelativeDimensions] " + "INIT");
        int[] res = new int[3];
        try{
            res = getDrawableRelativeDimensions(imgSel.getDrawable());
        } finally {
            log.debug("[getImgViewRelativeDimensions] " + "END" + " with img width: " + res[0] + " and height: "
                    + res[1] +  " and oneElemPlace: " + res[2]);
        }
        return res;
    }

    /**
     * Fits a card image to a row of 14 slots across the screen minus 40 pixels and returns {width,
     * height, slot}. Images no wider than one slot keep their measured size. Wider ones get two
     * slots of width, and the height follows the width ratio only when that ratio is below 100
     * percent.
     */
    protected int[] getDrawableRelativeDimensions(Drawable imgDrw) {
        log.debug("[getDrawableRelativeDimensions] " + "INIT");
        int result[] = new int[3];
        try {
            int[] dimensions = Utilities.getImageViewDimensions(activity, imgDrw);
            int imgWidth = dimensions[0];
            int imgHeigth = dimensions[1];
            log.debug("[getDrawableRelativeDimensions] Card img width: " + imgWidth + " and height: " + imgHeigth);

            int displayWidthNoBtns = Utilities.getDisplayDimensions(activity)[0];
            displayWidthNoBtns = displayWidthNoBtns - 40;
            log.debug("[getDrawableRelativeDimensions] " + "displayWidthNoBtns: " + displayWidthNoBtns);

            // The division is done on ints before widening, so a 1080-pixel screen gives 1040 / 14
            // = 74 and not 74.29.
            float oneElemPlace = displayWidthNoBtns / 14;
            log.debug("[getDrawableRelativeDimensions] after division oneElemPlace: " + oneElemPlace);
            result[2] = Math.round(oneElemPlace);

            if (imgWidth <= oneElemPlace) {
                result[0] = dimensions[0];
                result[1] = dimensions[1];
            } else {
                // Example with a 74-pixel slot: a 200×300 image gets width 148, the percent 14800
                // / 200 = 74, and height 300 × 74 / 100 = 222. A 100-wide image gives a percent of
                // 148, which is outside 1..99, so its height stays at 300.
                int width = Math.round(oneElemPlace * 2);
                result[0] = width;
                int height = imgWidth == width ? imgHeigth : Math.round(getRelDimensionFromPercent(imgHeigth,
                        getRelativeDimDiffPercent(imgWidth, width))) ;
                result[1] = height;
            }
            return result;
        } finally {
            log.debug("[getDrawableRelativeDimensions] " + "END" + " with img width: " + result[0] + " and height: "
                    + result[1] +  " and oneElemPlace: " + result[2]);
        }
    }

    /**
     * Scales fullDimension by diffPerc percent only when the percent is 1..99 and otherwise
     * returns it unchanged. The multiplication and division happen on ints before the float is
     * stored, so 75 at 40 percent gives exactly 30.
     */
    protected float getRelDimensionFromPercent(int fullDimension, int diffPerc){
        log.debug("[getRelDimensionFromPercent] " + "INIT" + " with realDim: " + fullDimension
                + " relative diffPercent: " + diffPerc);
        float result = fullDimension;
        try {
            if (diffPerc > 0 && diffPerc < 100)
                result = fullDimension * diffPerc / 100;
            return result;
        } finally {
            log.debug("[getRelDimensionFromPercent] " + "END" + " with result: " + result);
        }
    }

    /**
     * Returns actualDim as a whole percent of realDim, or 0 when they are equal. The int division
     * truncates before Math.round, so 148 against 200 gives 74, and a realDim of 0 with a
     * different actualDim throws.
     */
    protected int getRelativeDimDiffPercent(int realDim, int actualDim){
        log.debug("[getRelativeDimDiffPercent] " + "INIT" + " with realDim: " + realDim
                + " measuredDim: " + actualDim);

        int result = 0;
        try {
            if (realDim != actualDim) {
                result = Math.round(actualDim * 100 / realDim);
            }
            return result;
        } finally {
            log.debug("[getRelativeDimDiffPercent] " + "END" + " with result: " + result);
        }
    }

    /**
     * Returns a width and height offset pair, {47, 72} up to 240 pixels high and {53, 78} up to
     * 350, and {-1, -1} otherwise or for drop targets. It sets the same size flags as
     * getDimensionOffset.
     */
    protected int[] getFoolDimensionOffset(boolean forDropTarget){
        int offset[] = new int[2];
        offset[0] = -1;
        offset[1] = -1;
        if (this.displayDim[1] <= 240) {
            if (!forDropTarget) {
                offset[0] = 47;
                offset[1] = 72;
            }

            this.extraSmallThrown = true;
        } else if (this.displayDim[1] <= 350) {
            if (!forDropTarget) {
                offset[0] = 53;
                offset[1] = 78;
            }

            this.smallThrown = true;
        }
        log.debug("dimensionOffset: " + offset);

        return offset;
    }

    /**
     * Installs the click handler for a center card. It only acts on the local player's turn when
     * at least two capture options exist, because a single option is selected automatically by
     * setMyCenterSelection. A click toggles the card out of the selection, starts a new selection,
     * or extends or restarts it, and then revalidates the sum.
     */
    protected void attachCenterViewAnimations(final View view) {
        log.debug("[attachViewAnimations] " + "INIT");
        try {
            view.setOnClickListener(null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log.debug("[view.onClick] " + "EXECUTE activePlayerIndex != myIndex: "
                            + (activePlayerIndex != myIndex));
                    if (myIndex != activePlayerIndex)
                        return;
                    if (iCanThrowCombinations == null || iCanThrowCombinations.isEmpty()) {
                        log.debug("[view.onClick] " + "No center combinations possible. Can not select");
                        return;
                    }
                    // With exactly one option the selection was already made for the player, so
                    // manual changes are refused.
                    if (iCanThrowCombinations.size() == 1) {
                        log.debug("[view.onClick] " + "Only one center combinations possible. Can not select");
                        return;
                    }
                    // Clicking an already selected card removes it; the remaining cards are
                    // validated again only if some are still selected.
                    if (centerAnimatedViews != null && centerAnimatedViews.contains(view)) {
                        log.debug("[view.onClick] " + "Center view animated removing animation and removing view from animated view list");

                        view.clearAnimation();
                        centerAnimatedViews.remove(view);

                        throwBtn.setVisibility(View.INVISIBLE);

                        if (!centerAnimatedViews.isEmpty())
                            validateCombination(view);
                        return;
                    }
                    try {
                        // viewSelected marks a fresh selection started by this click, setSelection
                        // marks that verifyCombination accepted the click, foundSelected marks a
                        // valid sum, and viewInCombination marks that the card belongs to some
                        // option of the selected hand card.
                        boolean viewSelected = false, viewInCombination = false, foundSelected = false, setSelection = false;
                        for ( CanThrowContainer canThrowComb : iCanThrowCombinations) {
                            if (foundSelected || setSelection)
                                break;
                            if (canThrowComb.getAllCombinations() != null && !canThrowComb.getAllCombinations().isEmpty()) {
                                for (Map.Entry<Card, LinkedList<Card>> entry : canThrowComb.getAllCombinations().entrySet()) {
                                    if (foundSelected || setSelection)
                                        break;
                                    // Only options keyed by the selected hand card are searched,
                                    // by matching the key's image name with animatedView's tag.
                                    if (entry.getKey().getCardImg().equals(animatedView.getTag())) {
                                        LinkedList<Card> daCercare = entry.getValue();
                                        for (Card value : daCercare) {
                                            if (view.getTag().equals(value.getCardImg())) {
                                                //Center view animated remove animations
                                                if (centerAnimatedViews != null && !centerAnimatedViews.isEmpty()) {
                                                    if (centerAnimatedViews.contains(view)) {
                                                        log.debug("[view.onClick] " + "This view was selected just a moment before");
                                                        viewInCombination = true;
                                                        break;
                                                    }

                                                    // Existing selection: verifyCombination may add this
                                                    // card to it when the already selected cards belong
                                                    // to the same option.
                                                    setSelection = verifyCombination(view, entry);
                                                    viewSelected = false;

                                                } else {
                                                    // Empty selection: this card starts a new one, with
                                                    // the selection sound and the hint dialog closed.
                                                    log.debug("[view.onClick] " + "Starting new combination");
                                                    if (activity instanceof SinglePlGameActivity && ((SinglePlGameActivity) activity).soundsUtil != null)
                                                        ((SinglePlGameActivity) activity).soundsUtil.playCardSelectionSound();
                                                    else if (activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) activity).soundsUtil != null)
                                                        ((MultiplRealTimeActivity) activity).soundsUtil.playCardSelectionSound();

                                                    animateCenterCards(view);

                                                    closeSelectBalloon();

                                                    viewSelected = true;
                                                }

                                                // The throw button stays hidden until
                                                // validateCombination finds a matching sum and shows
                                                // it again as the get button.
                                                throwBtn.setVisibility(View.INVISIBLE);
                                                foundSelected = validateCombination(view);

                                                viewInCombination = true;

                                                if (foundSelected || setSelection)
                                                    break;

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The card belongs to an option but neither started nor extended the
                        // current selection, so the selection is replaced by this card alone and
                        // then validated.
                        if (viewInCombination && !viewSelected && !setSelection) {
                            log.debug("[view.onClick] " + "New combination from a previous one");
                            resetCenterAnimations();
                            if (activity instanceof SinglePlGameActivity && ((SinglePlGameActivity) activity).soundsUtil != null)
                                ((SinglePlGameActivity) activity).soundsUtil.playCardSelectionSound();
                            else if (activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) activity).soundsUtil != null)
                                ((MultiplRealTimeActivity) activity).soundsUtil.playCardSelectionSound();
                            animateCenterCards(view);
                            throwBtn.setVisibility(View.INVISIBLE);
                            validateCombination(view);
                        }
                    } catch (Exception e) {
                        log.error("[view.onClick] " + e, e);
                    }
                }
            });
        } finally {
            log.debug("[attachViewAnimations] " + "END" + " with centerAnimatedViews: " + centerAnimatedViews);
        }
    }

    /**
     * Tests whether the already selected center cards belong to the given option and, if one does,
     * adds viewSource to the selection. The returned flag ends up reflecting the last selected
     * card checked: true if it matched a card of the option, false if it did not.
     */
    private boolean verifyCombination(View viewSource, Map.Entry<Card, LinkedList<Card>> entry) throws Exception{
        log.debug("[verifyCombination] " + "INIT");
        boolean viewSelected = true;
        try {
            if (centerAnimatedViews != null && !centerAnimatedViews.isEmpty()) {
                // The loop runs over the list returned by duplicateViewList and not over
                // centerAnimatedViews, which animateCenterCards changes inside the loop.
                List<View> views = Utilities.duplicateViewList(centerAnimatedViews, activity);

                viewSelected = true;
                for (View viewStored : views) {
                    boolean viewInCombination = false;
                    for (Card value : entry.getValue()) {
                        if (viewStored.getTag().equals(value.getCardImg())) {
                            viewInCombination = true;
                            log.debug("[verifyCombination] " + "Is the same combination. Card " + value.getCardImg());
                            break;
                        }

                        viewSelected = false;
                    }

                    //A selected view belongs to this combination: add the source view to the selection
                    if (viewInCombination) {
                        if (!centerAnimatedViews.contains(viewSource))
                            animateCenterCards(viewSource);

                        viewSelected = true;
                    }
                }

            }
        } finally {
            log.debug("[verifyCombination] " + "END" + " with viewOfSameCombination: " + viewSelected);
        }
        return viewSelected;
    }

    /**
     * Compares the selected hand card's number with the sum of the selected center cards' numbers,
     * both read from image-name tags. An exact match shows the get button and returns true. A
     * larger sum with a viewSource restarts the selection from viewSource and validates again, and
     * a smaller sum leaves things as they are.
     */
    protected boolean validateCombination(View viewSource){
        log.debug("[validateCombination] " + "INIT");
        boolean correctCombination = false;
        try {
            if (centerAnimatedViews != null && !centerAnimatedViews.isEmpty()) {
                StringBuffer centerCardsCombination = new StringBuffer();
                int animatedCardNumber = Utilities.getCardNFromName(String.valueOf(animatedView.getTag()));
                log.debug("[validateCombination] " + "animatedViewN: " + animatedCardNumber);
                int centerAnimatedViewNsum = 0;
                for (View view : this.centerAnimatedViews) {
                    int centerCardNumber = Utilities.getCardNFromName(String.valueOf(view.getTag()));
                    centerCardsCombination.append(centerCardNumber);
                    centerCardsCombination.append(" + ");
                    centerAnimatedViewNsum += centerCardNumber;
                }
                log.debug("[validateCombination] " + "centerAnimatedViewN: " + centerCardsCombination.toString()
                 + " = " + centerAnimatedViewNsum);

                // Example: hand card 7 with center cards 3 and 4 gives 3 + 4 = 7, so the button
                // reads get and the capture can be confirmed.
                if (animatedCardNumber == centerAnimatedViewNsum) {
                    this.throwBtn.setText(this.activity.getString(R.string.btn_get_text));
                    this.throwBtn.setVisibility(View.VISIBLE);

                    correctCombination = true;
                } else if (centerAnimatedViewNsum > animatedCardNumber && viewSource != null){
                    log.debug("[validateCombination] " + "Combination sum greater than selected card " +
                            "and one or more cards are common to more combinations");
                    this.resetCenterAnimations();
                    animateCenterCards(viewSource);
                    throwBtn.setVisibility(View.INVISIBLE);
                    validateCombination(viewSource);
                }
            }
        } finally {
            log.debug("[validateCombination] " + "END" + " with result: " + correctCombination);
        }

        return correctCombination;
    }

    /**
     * Toggles a center card in or out of the selection, fading it from full to half alpha when it
     * is added and back to full when it is removed. The list is created if it is null.
     */
    protected void animateCenterCards(View view){
        log.debug("[animateCenterCards] " + "INIT" + " with card view: "
                + (view != null ? view.getTag() : null));
        try {
            float alpha = FULL_ALPHA, toAlpha = HALF_ALPHA;
            if (centerAnimatedViews == null)
                centerAnimatedViews = new ArrayList<>();
            if (centerAnimatedViews.contains(view)) {
                alpha = HALF_ALPHA;
                toAlpha = FULL_ALPHA;

                centerAnimatedViews.remove(view);
            } else
                centerAnimatedViews.add(view);
            AnimationsUtil.doAlphaAnimation(view, alpha, toAlpha);
        } finally {
            log.debug("[animateCenterCards] " + "END");
        }

    }

    /**
     * Installs the click handler for one of the local player's hand cards. It ignores clicks when
     * it is not the player's turn or a throw is pending. Otherwise it either deselects the card or
     * selects it, asks checkThrow whether it can be played and then prepares the button, the
     * center preselection or the hint dialog.
     */
    protected void attachViewAnimations(final View view) {
        log.debug("[attachViewAnimations] " + "INIT");
        try {
            view.setOnClickListener(null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    log.debug("[view.onClick] " + "EXECUTE activePlayerIndex != myIndex: "
                            + (activePlayerIndex != myIndex));
                    throwBtn.setVisibility(View.INVISIBLE);
                    // The throw button is hidden before this check, so even an ignored click
                    // removes it.
                    if (myIndex != activePlayerIndex || throwPending)
                        return;

                    closeSelectBalloon();

                    resetCenterAnimations();

                    // A click on the card that is already selected deselects it and restores its
                    // full alpha.
                    boolean selectedView = v == animatedView;
                    log.debug("[view.onClick] " + "view.getAlpha(): " + v.getAlpha());
                    float alpha = FULL_ALPHA, toAlpha = HALF_ALPHA;
                    if (selectedView) {
                        alpha = HALF_ALPHA;
                        toAlpha = FULL_ALPHA;

                        animatedView = null;
                        throwBtn.setVisibility(View.INVISIBLE);
                    } else {
                        // Selecting a different card first fades the previous selection back to
                        // full alpha, so only one hand card looks selected.
                        if (animatedView != null)
                            AnimationsUtil.doAlphaAnimation(animatedView, HALF_ALPHA, FULL_ALPHA);

                        if (activity instanceof SinglePlGameActivity && ((SinglePlGameActivity) activity).soundsUtil != null)
                            ((SinglePlGameActivity) activity).soundsUtil.playCardSelectionSound();
                        else if (activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) activity).soundsUtil != null)
                            ((MultiplRealTimeActivity) activity).soundsUtil.playCardSelectionSound();

                        alpha = FULL_ALPHA;
                        toAlpha = HALF_ALPHA;

                        animatedView = v;
                        // checkThrow decides if this card can be played now. When it can, any
                        // single capture option is preselected and the button text says throw (no
                        // options) or get (one option). With several options and checkThrow false,
                        // the dialog asks the player to pick center cards.
                        boolean check = checkThrow();
                        if (check) {
                            setMyCenterSelection();
                            if (iCanThrowCombinations == null || iCanThrowCombinations.isEmpty())
                                throwBtn.setText(GamePlay.this.activity.getString(R.string.btn_throw_text));
                            else if (iCanThrowCombinations.size() == 1)
                                throwBtn.setText(GamePlay.this.activity.getString(R.string.btn_get_text));
                            throwBtn.setVisibility(View.VISIBLE);
                        } else if (iCanThrowCombinations != null && iCanThrowCombinations.size() > 1) {
                            openSelectBalloon();
                        }
                    }

                    AnimationsUtil.doAlphaAnimation(v, alpha, toAlpha);

                }

            });
        } finally {
            log.debug("[attachViewAnimations] " + "END");
        }

    }

    /**
     * Clears the current center selection and, when exactly one capture option exists, selects
     * every center card whose image name appears in any card list of that option. With no options
     * or several, nothing is selected.
     */
    protected void setMyCenterSelection() {
        log.debug("[setMyCenterSelection] " + "INIT");
        try {
            //Reset my center selection
            this.resetCenterAnimations();

            if (this.iCanThrowCombinations != null && !this.iCanThrowCombinations.isEmpty()) {
                if (this.iCanThrowCombinations.size() > 1) {
                    log.debug("[setMyCenterSelection] " + "More than one center combinations");
                } else {
                    LinkedList<View> centerViews = new LinkedList<>();
                    final int centerChildCount = this.centerCardsLayout.getChildCount();
                    if (centerChildCount > 0) {
                        for (int i = 0; i < centerChildCount; i++) {
                            ImageView centerView = (ImageView) this.centerCardsLayout.getChildAt(i);
                            centerView.clearAnimation();
                            centerViews.add(centerView);
                        }
                    }
                    if (centerViews.isEmpty()) {
                        log.debug("[setMyCenterSelection] " + "No cards in table");

                        return;
                    }
                    // Only the first and only container is used, and each center card is selected
                    // once for every matching card, so a name listed under two keys would be
                    // toggled twice.
                    final CanThrowContainer canCombContain = this.iCanThrowCombinations.get(0);
                    for (View view : centerViews) {
                        for (Map.Entry<Card, LinkedList<Card>> pair : canCombContain.getAllCombinations().entrySet()) {
                            for (Card card : pair.getValue()) {
                                if (view.getTag().equals(card.getCardImg())) {
                                    this.animateCenterCards(view);
                                }
                            }
                        }
                    }

                }

            } else {
                log.debug("[setMyCenterSelection] " + "No center combinations");
            }
        } finally {
            log.debug("[setMyCenterSelection] " + "END");
        }

    }

    /**
     * Shows a title-less, transparent, wrap-content popup from select_center_balloon that asks for
     * a center choice. Tapping its message dismisses it, and closeSelectBalloon also closes it
     * when a selection starts.
     */
    protected void openSelectBalloon(){
        log.debug("[openSelectBalloon] " + "INIT");
        try {
            this.selectFromCenterBallon = new Dialog(activity);
            this.selectFromCenterBallon.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.selectFromCenterBallon.setContentView(R.layout.select_center_balloon);

            this.selectFromCenterBallon.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.selectFromCenterBallon.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.copyFrom(this.selectFromCenterBallon.getWindow().getAttributes());
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.selectFromCenterBallon.getWindow().setAttributes(wlp);
            TextView selectBallonTxt = (TextView) (this.selectFromCenterBallon.findViewById(R.id.slect_cards_popup_message));
            selectBallonTxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectFromCenterBallon.dismiss();
                }
            });

            this.selectFromCenterBallon.show();
        } finally {
            log.debug("[openSelectBalloon] " + "END");
        }

    }

    /**
     * Dismisses the hint dialog if it is open and drops the reference, so calling it again does
     * nothing.
     */
    private void closeSelectBalloon() {
        log.debug("[closeSelectBalloon] " + "INIT");
        try {
            if (this.selectFromCenterBallon != null) {
                this.selectFromCenterBallon.dismiss();
                this.selectFromCenterBallon = null;
            }
        } finally {
            log.debug("[closeSelectBalloon] " + "END");
        }

    }

    /**
     * Handler for the throw or get button. It checks the move again with checkThrow, adds the time
     * bonus, performs the throw and passes the turn after LOW_ELAPSE milliseconds. If the check
     * fails, only the button is hidden.
     */
    public void throwCard(View v){
        log.debug("[throwCard] " + "INIT");
        try {
            this.throwBtn.setVisibility(View.INVISIBLE);

            boolean check = checkThrow();
            if (check) {
                //Actual time score
                updateTurnTimeScore();

                doThrowCard();

                //Next player
                throwPending = true;
                // throwPending blocks hand-card clicks until the delayed nextPlayer runs, so a
                // second card cannot be played during the pause.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        throwPending = false;
                        nextPlayer();
                    }
                }, LOW_ELAPSE);
            }
        } finally {
            log.debug("[throwCard] " + "END");
        }
    }

    /**
     * Stops the animations on every selected center card and empties the selection list. Alpha is
     * not animated back here, unlike deselecting through animateCenterCards.
     */
    protected void resetCenterAnimations(){
        log.debug("[resetCenterAnimations] " + "INIT");
        try {
            if (this.centerAnimatedViews != null && !this.centerAnimatedViews.isEmpty()) {
                for (View view : this.centerAnimatedViews) {
                    view.clearAnimation();
                }
                this.centerAnimatedViews.clear();
            }
        } finally {
            log.debug("[resetCenterAnimations] " + "END");
        }
    }

    /**
     * Clears both selections, the center cards and the selected hand card, leaving no card chosen.
     */
    protected void resetAnimatedViews(){
        log.debug("[resetAnimatedViews] " + "INIT");
        try {
            resetCenterAnimations();

            if (this.animatedView != null) {
                this.animatedView.clearAnimation();
                this.animatedView = null;
            }
        } finally {
            log.debug("[resetAnimatedViews] " + "END");
        }
    }

    /**
     * Removes one view per card name, searching from the last child back and stopping at the first
     * whose tag matches. A name with no matching view is skipped, and a name listed twice removes
     * two matching views.
     */
    protected void removeViewFromLayout(ViewGroup layout, List<String> cardNames){
        log.debug("[removeViewFromLayout] " + "INIT");
        try {
            for (String cardName : cardNames) {
                for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                    View view = layout.getChildAt(i);
                    if (String.valueOf(view.getTag()).equals(cardName)) {
                        view.clearAnimation();
                        log.debug("[removeViewFromLayout] " + "removing view of card: " + view.getTag());
                        ((ViewGroup) view.getParent()).removeView(view);
                        break;
                    }

                }
            }
        } finally {
            log.debug("[removeViewFromLayout] " + "END");
        }
    }

    /**
     * Records one gathered card, given by its image name such as "c02", for the side whose turn it
     * is. It updates the club and card counters and their zero-padded labels (7 shows as "07"),
     * and for the two of clubs or ten of diamonds it adds a point and lights the suit icon. It
     * needs a current PointsContainer for that side.
     */
    protected void updateScore(String cardImgSquished) {
        log.debug("[updateScore] " + "INIT" + " with cardName: " + cardImgSquished);
        try {
            if (cardImgSquished == null || cardImgSquished.isEmpty())
                return;
            // Card names start with a suit letter followed by a two-digit rank, and the two
            // special cards are matched on the exact names.
            boolean isTwoOfClubs = cardImgSquished.equals("c02"), isTenOfDiamonds = cardImgSquished.equals("d10");
            if (this.activePlayerIndex == this.myIndex) {
                this.iHave2OfClubs = isTwoOfClubs;
                this.iHave10OfDiamonds = isTenOfDiamonds;

                // Changes go into the last container, the current hand, which initNewHandScore
                // must have added.
                PointsContainer myPointsContainer = this.myHandsScore.get(this.myHandsScore.size() - 1);

                if (isTwoOfClubs || isTenOfDiamonds) {
                    this.myTotScore++;
                    this.myHandScore++;
                    myPointsContainer.setPoints(this.myHandScore);
                }

                // Only the local player's special cards also add TWO_OF_CLUBS_SCORE or
                // TEN_OF_DIAMONDS_SCORE to the leaderboard score, 40 each.
                if (this.iHave2OfClubs) {
                    this.clubs_icon_bottom.setAlpha(this.FULL_ALPHA);
                    myPointsContainer.setHas2OfClubs(true);

                    updateTotScore(TWO_OF_CLUBS_SCORE, false);
                }
                if (iHave10OfDiamonds) {
                    this.diamonds_icon_bottom.setAlpha(this.FULL_ALPHA);
                    myPointsContainer.setHas10OfDiamonds(true);

                    updateTotScore(TEN_OF_DIAMONDS_SCORE, false);
                }
                // A card counts as a club when its name contains "c", so "c07" increments the club
                // counter.
                if (cardImgSquished.contains("c")) {
                    this.myClubsNumber++;
                    this.clubsCountBottom.setText((this.myClubsNumber < 10 ? "0" + this.myClubsNumber : "" + this.myClubsNumber));
                }

                this.myHandsScore.set(this.myHandsScore.size() - 1, myPointsContainer);

                this.myCardsGatheredNumber++;
                this.cardsCountBottom.setText((this.myCardsGatheredNumber < 10 ? "0" + this.myCardsGatheredNumber : "" + this.myCardsGatheredNumber));
            } else {
                // The opponent's cards update the top counters and containers but never the
                // leaderboard score.
                PointsContainer othersPointsContainer = this.othersHandsScore.get(this.othersHandsScore.size() - 1);

                if (isTwoOfClubs || isTenOfDiamonds) {
                    this.othersTotScore++;
                    this.othersHandScore++;
                    othersPointsContainer.setPoints(this.othersHandScore);
                }
                if (isTwoOfClubs) {
                    this.clubs_icon_top.setAlpha(this.FULL_ALPHA);
                    othersPointsContainer.setHas2OfClubs(true);
                }
                if (isTenOfDiamonds) {
                    this.diamonds_icon_top.setAlpha(this.FULL_ALPHA);
                    othersPointsContainer.setHas10OfDiamonds(true);
                }
                if (cardImgSquished.contains("c")) {
                    this.othersClubsNumber++;
                    this.clubsCountTop.setText((this.othersClubsNumber < 10 ? "0" + this.othersClubsNumber : "" + this.othersClubsNumber));
                }

                this.othersHandsScore.set(this.othersHandsScore.size() - 1, othersPointsContainer);

                this.othersCardsGatheredNumber++;
                this.cardsCountTop.setText((this.othersCardsGatheredNumber < 10 ? "0" + this.othersCardsGatheredNumber : "" + this.othersCardsGatheredNumber));
            }
        } finally {
            log.debug("[updateScore] " + "END");
        }

    }

    /**
     * Closes a hand for both sides. More than six clubs, that is seven or more, earns a point, 26
     * or more cards earns a point and more than 26 earns one more. The totals go into each current
     * PointsContainer, and the local hand's points are then passed to updateTotScore with the
     * multiplier.
     */
    protected void setHandFinalScore(){
        log.debug("[setHandFinalScore] " + "INIT");
        try {
            PointsContainer pointsContainer = this.myHandsScore.get(this.myHandsScore.size() - 1);
            if (this.myClubsNumber > 6) {
                this.myTotScore++;
                this.myHandScore++;

                pointsContainer.setHasClubs(true);
            }
            if (this.myCardsGatheredNumber >= 26) {
                this.myTotScore++;
                this.myHandScore++;

                pointsContainer.setHasCards(true);
            }

            //Extra point for more than 26 cards
            if (this.myCardsGatheredNumber > 26) {
                this.myTotScore++;
                this.myHandScore++;
            }

            // Example: the two of clubs, 8 clubs and 27 cards give 1 + 1 + 1 + 1 = 4 hand points,
            // which updateTotScore turns into 160 leaderboard points.
            pointsContainer.setPoints(this.myHandScore);
            pointsContainer.setCardsNumber(this.myCardsGatheredNumber);
            pointsContainer.setClubsNumber(this.myClubsNumber);

            this.myHandsScore.set(this.myHandsScore.size() - 1, pointsContainer);

            PointsContainer othersPointsContainer = this.othersHandsScore.get(this.othersHandsScore.size() - 1);
            if (this.othersClubsNumber > 6) {
                this.othersTotScore++;
                this.othersHandScore++;

                othersPointsContainer.setHasClubs(true);
            }
            if (this.othersCardsGatheredNumber >= 26) {
                this.othersTotScore++;
                this.othersHandScore++;

                othersPointsContainer.setHasCards(true);
            }

            //Extra point for more than 26 cards
            if (this.othersCardsGatheredNumber > 26) {
                this.othersTotScore++;
                this.othersHandScore++;
            }

            othersPointsContainer.setPoints(this.othersHandScore);
            othersPointsContainer.setCardsNumber(this.othersCardsGatheredNumber);
            othersPointsContainer.setClubsNumber(this.othersClubsNumber);

            this.othersHandsScore.set(this.othersHandsScore.size() - 1, othersPointsContainer);

            updateTotScore(pointsContainer.getPoints(), true);
        } finally {
            log.debug("[setHandFinalScore] " + "END");
        }

    }

    /**
     * Stacks a gathered card in the bottom frame on the local player's turn and in the top frame
     * otherwise. Once the frame holds three or more children, each new card sits 3 pixels further
     * left than the last, so the fourth card added to a fresh frame gets -3 and the next -6.
     */
    protected void addView2Gathered(View cardView){
        log.debug("[addView2Gathered] " + "INIT");
        try {
            FrameLayout layoutToFill = null;
            if (this.activePlayerIndex == this.myIndex)
                layoutToFill = this.gatheredCardsBottom;
            else
                layoutToFill = this.gatheredCardsTop;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            int gathChildCount = layoutToFill.getChildCount();
            if (gathChildCount > 2) {
                int leftMargin = ((FrameLayout.LayoutParams)layoutToFill.getChildAt(layoutToFill.getChildCount() - 1)
                        .getLayoutParams()).leftMargin;
                lp.leftMargin = leftMargin - 3;
            }
            cardView.setLayoutParams(lp);

            layoutToFill.addView(cardView);
        } finally {
            log.debug("[addView2Gathered] " + "END");
        }
    }

    /**
     * Appends a fresh PointsContainer for each side; it must run before updateScore or
     * setHandFinalScore in every hand.
     */
    protected void initNewHandScore(){
        log.debug("[resetHandScore] " + "INIT");
        try {
            this.myHandsScore.add(new PointsContainer());
            this.othersHandsScore.add(new PointsContainer());
        } finally {
            log.debug("[resetHandScore] " + "END");
        }
    }

    /**
     * Highlights the name label of the active seat. player_1 always labels the local player, for
     * myIndex 0 or 1, and player_0 the opponent. Any other value, including -1, leaves both labels
     * unchanged.
     */
    protected void setActiveLayoutToPlay(int playerActive){
        log.debug("[setActiveLayoutToPlay] " + "INIT");
        try {
            switch (this.myIndex) {
                case 0:
                    switch (playerActive) {
                        case 0:
                            setActiveLayer(player_1, player_0);
                            break;
                        case 1:
                            setActiveLayer(player_0, player_1);
                            break;
                    }
                    break;
                case 1:
                    switch (playerActive) {
                        case 0:
                            setActiveLayer(player_0, player_1);
                            break;
                        case 1:
                            setActiveLayer(player_1, player_0);
                            break;
                    }
                    break;
            }
        } finally {
            log.debug("[setActiveLayoutToPlay] " + "END");
        }

    }

    /**
     * Gives the active label's parent the active rounded background and dark text, and the other
     * label the normal background and text color.
     */
    private void setActiveLayer(TextView activePlayer, TextView nonActivePlayer) {
        log.debug("[setActiveLayer] " + "INIT");
        try {
            ((LinearLayout) activePlayer.getParent()).setBackground(ContextCompat.getDrawable(this.activity, R.drawable.name_bg_rounded_active));
            activePlayer.setTextColor(ContextCompat.getColor(this.activity, R.color.btn_grey_dark));
            activePlayer.setTextColor(ContextCompat.getColor(this.activity, R.color.btn_grey_dark));

            ((LinearLayout) nonActivePlayer.getParent()).setBackground(ContextCompat.getDrawable(this.activity, R.drawable.name_bg_rounded));
            nonActivePlayer.setTextColor(ContextCompat.getColor(this.activity, R.color.btn_text_normal));
            nonActivePlayer.setTextColor(ContextCompat.getColor(this.activity, R.color.btn_text_normal));
        } finally {
            log.debug("[setActiveLayer] " + "END");
        }

    }

    /**
     * The game ends when either side reaches 51, or when exactly one side has crossed 41, 31 or
     * 21, and in multiplayer also 11. For example 22 against 18 ends it, while 25 against 23 plays
     * on. An ending also increments an achievement chosen by game mode.
     */
    protected boolean someoneWins() {
        log.debug("[someoneWins] " + "INIT");
        boolean result = false;
        try {
            result = this.myTotScore >= 51 || this.othersTotScore >= 51 ||
                    (this.myTotScore >= 41 && this.othersTotScore < 41) ||
                    (this.myTotScore < 41 && this.othersTotScore >= 41) ||
                    (this.myTotScore >= 31 && this.othersTotScore < 31) ||
                    (this.myTotScore < 31 && this.othersTotScore >= 31) ||
                    (this.myTotScore >= 21 && this.othersTotScore < 21) ||
                    (this.myTotScore < 21 && this.othersTotScore >= 21) ||
                    (this.isMultiPlayer && this.myTotScore >= 11 && this.othersTotScore < 11) ||
                    (this.isMultiPlayer && this.myTotScore < 11 && this.othersTotScore >= 11);
            if (result) {
                if (this.isMultiPlayer)
                    Utilities.incrementAchievement(this.activity, this.mGoogleApiClient, R.string.achievement_regular_player, Utilities.ACHIEVEMENT_INCREMENT_SIZE);
                else
                    Utilities.incrementAchievement(this.activity, this.mGoogleApiClient, R.string.achievement_beginner, Utilities.ACHIEVEMENT_INCREMENT_SIZE);
            }
            return result;
        } finally {
            log.debug("[someoneWins] " + "END" + " with result: " + result);
        }

    }

    /**
     * Reads the music and sound flags from the hosting activity; any other activity type leaves
     * the icons as they are.
     */
    public void initMusicAndSoundsIcons() {
        log.debug("[initMusicAndSoundsIcons] " + "INIT");
        try {
            if (this.activity instanceof SinglePlGameActivity)
                initMusicAndSoundsIcons(((SinglePlGameActivity) this.activity).musicOn,
                        ((SinglePlGameActivity) this.activity).soundsOn);
            else if (this.activity instanceof MultiplRealTimeActivity)
                initMusicAndSoundsIcons(((MultiplRealTimeActivity) this.activity).musicOn,
                        ((MultiplRealTimeActivity) this.activity).soundsOn);
        } finally {
            log.debug("[initMusicAndSoundsIcons] " + "END");
        }
    }

    /**
     * Shows exactly one icon of each pair, the on icon or the off icon, to match the flags.
     */
    private void initMusicAndSoundsIcons(boolean musicOn, boolean soundsOn) {
        log.debug("[initMusicAndSoundsIcons] " + "INIT" + " with musicOn: " + musicOn);
        try {
            if (musicOn) {
                this.music_black_icon.setVisibility(View.VISIBLE);
                this.no_music_black_icon.setVisibility(View.GONE);
            } else {
                this.no_music_black_icon.setVisibility(View.VISIBLE);
                this.music_black_icon.setVisibility(View.GONE);
            }
            if (soundsOn) {
                this.sounds_black_icon.setVisibility(View.VISIBLE);
                this.no_sounds_black_icon.setVisibility(View.GONE);
            } else {
                this.no_sounds_black_icon.setVisibility(View.VISIBLE);
                this.sounds_black_icon.setVisibility(View.GONE);
            }
        } finally {
            log.debug("[initMusicAndSoundsIcons] " + "END");
        }

    }

    /**
     * Adds points to leaderboardTotScore, applying the hand multiplier when multiply is set, but
     * only when a single-player or multiplayer score view exists. The views animate from the old
     * value after LOW_ELAPSE milliseconds, marking a new high score, while the points-table view
     * updates at once.
     */
    protected void updateTotScore(int points, boolean multiply) {
        log.debug("[updateTotScore] " + "INIT" + " with score: " + points);
        try {
            if (this.yourScoreInSPl != null || this.yourScoreInMlpt != null) {
                final int startScore = this.leaderBoardTotScore;

                // Example: 2 hand points become 4, 4 become 160. Calls with multiply false add the
                // points as given, such as the 40 for a special card.
                if (multiply) {
                    //Each hand has its acumulative Total Score
                    switch (points) {
                        case 3:
                            points = THREE_POINTS_SCORE_MULTIPLIER * points;
                            break;
                        case 4:
                            points = FOUR_POINTS_SCORE_MULTIPLIER * points;
                            break;
                        case 5:
                            points = FIVE_POINTS_SCORE_MULTIPLIER * points;
                            break;
                        default:
                            points = LOW_POINTS_SCORE_MULTIPLIER * points;
                            break;
                    }
                }
                this.leaderBoardTotScore += points;

                // startScore was taken before the addition, so the delayed animation counts up
                // from the old value to the score at the time it runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final boolean highScoreDone = testHighScore((GamePlay.this.highScoreInSPl != null ? GamePlay.this.highScoreInSPl :
                                GamePlay.this.highScoreInSMltp), GamePlay.this.leaderBoardTotScore);

                        Utilities.animateNumberTextView(startScore, GamePlay.this.leaderBoardTotScore,
                                (GamePlay.this.yourScoreInSPl != null ?
                                        GamePlay.this.yourScoreInSPl : GamePlay.this.yourScoreInMlpt),
                                highScoreDone);
                    }
                }, LOW_ELAPSE);

                this.yourScoreInPointsTb.setText(String.valueOf(this.leaderBoardTotScore));
            }
        } finally {
            log.debug("[updateTotScore] " + "END" + " with leaderBoardTotScore: " + this.leaderBoardTotScore);
        }

    }

    /**
     * Runs only when the activity is a MultiplRealTimeActivity with a billing helper. The branch
     * for that type plays the coin sound, takes COINS_MULTIPLAYER_SUBSTRACT coins and writes the
     * new total into coins_amount_txt.
     */
    protected void removeCoins() {
        log.debug("[removeTime] " + "INIT");
        if (this.activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) this.activity).mBillUtil != null) {
            if (this.activity instanceof SinglePlGameActivity) {

                    ((SinglePlGameActivity) this.activity).soundsUtil.playRemoveCoin();

                    ((SinglePlGameActivity) this.activity).mBillUtil.removeCoinsAmount(COINS_MULTIPLAYER_SUBSTRACT);

                    TextView total_coins = this.activity.findViewById(R.id.coins_amount_txt);
                    total_coins.setText(Utilities.getCoinsAmount(((SinglePlGameActivity) this.activity).mBillUtil.getMCoins()));
                }
            else if (this.activity instanceof MultiplRealTimeActivity) {

                    ((MultiplRealTimeActivity) this.activity).soundsUtil.playRemoveCoin();

                    ((MultiplRealTimeActivity) this.activity).mBillUtil.removeCoinsAmount(COINS_MULTIPLAYER_SUBSTRACT);

                    TextView total_coins = this.activity.findViewById(R.id.coins_amount_txt);
                    total_coins.setText(Utilities.getCoinsAmount(((MultiplRealTimeActivity) this.activity).mBillUtil.getMCoins()));
                }
            }
    }

    /**
     * Stamps the start of the local player's turn; it does nothing on the opponent's turn, so only
     * local turns are timed.
     */
    protected void startTurnTimeScore() {
        if (this.activePlayerIndex != this.myIndex)
            return;

        this.startTurnCal = Calendar.getInstance();
        log.debug("[startTurnCal] " + "startTurnCal: " + this.startTurnCal.getTime());
    }

    /**
     * Grants time bonus points for the local player's turn when a start time exists. Whole seconds
     * elapsed are subtracted from 30, and any positive remainder is added to the leaderboard
     * score. Turns of 30 seconds or more add nothing.
     */
    protected void updateTurnTimeScore() {
        if (this.activePlayerIndex != this.myIndex)
            return;
        this.endTurnCal = Calendar.getInstance();
        if (this.startTurnCal != null && this.endTurnCal != null) {
            log.debug("[updateTurnTimeScore] " + "endTurnCal: " + this.endTurnCal.getTime());
            final int startScore = this.leaderBoardTotScore;
            long milis =  this.endTurnCal.getTime().getTime() - this.startTurnCal.getTime().getTime();
            int sec =  (int) (milis / (1000));
            log.debug("[updateTurnTimeScore] " + "sec: " + sec);
            // Example: 12,700 ms gives 12 whole seconds and 30 - 12 = 18 points with a multiplier
            // of 1.
            int timeRemaining = 30 - sec;
            log.debug("[updateTurnTimeScore] " + "timeScore: " + timeRemaining);

            // The bonus is added to leaderBoardTotScore even when no score view exists; only the
            // animation and label updates depend on the views.
            if (timeRemaining > 0) {
                this.leaderBoardTotScore += (TIME_SCORE_MULTIPLIER * timeRemaining);
                if (this.yourScoreInSPl != null || this.yourScoreInMlpt != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final boolean highScoreDone = testHighScore((GamePlay.this.highScoreInSPl != null ? GamePlay.this.highScoreInSPl :
                                            GamePlay.this.highScoreInSMltp), GamePlay.this.leaderBoardTotScore);

                            Utilities.animateNumberTextView(startScore, GamePlay.this.leaderBoardTotScore,
                                    (GamePlay.this.yourScoreInSPl != null ?
                                            GamePlay.this.yourScoreInSPl : GamePlay.this.yourScoreInMlpt),
                                    highScoreDone);
                        }
                    }, LOW_ELAPSE);

                    this.yourScoreInPointsTb.setText(String.valueOf(this.leaderBoardTotScore));
                }
                log.debug("[updateTurnTimeScore] " + "leaderBoardTotScore: " + this.leaderBoardTotScore);
            }
        }

    }

    /**
     * Set once a score beats the shown high score; startGame clears it for each new game.
     */
    private boolean highScoreDone = false;
    /**
     * Parses the high score shown in the view after stripping commas and dots, so "1,250" is read
     * as 1250, and returns whether score is greater. Text that cannot be parsed is logged and
     * counts as not beaten.
     */
    private boolean testHighScore(TextView tv2BChecked, int score) {
        log.debug("[testHighScore] " + "INIT");
        try {
            boolean highReached = false;
            if (highScoreDone)
                log.debug("[testHighScore] " + "high score done before.");
            String highScore = String.valueOf(tv2BChecked.getText());
            log.debug("[testHighScore] " + "highScore: " + highScore);
            log.debug("[testHighScore] " + "yourScore: " + score);

            try {
                if (score > Integer.valueOf(highScore.replace(",", "").replace(".", ""))) {
                    // The high-score sound is scheduled after LOW_ELAPSE milliseconds and only the
                    // first time, even though later calls with a higher score still return true.
                    if (!this.highScoreSoundPlayed) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (GamePlay.this.activity instanceof SinglePlGameActivity)
                                        ((SinglePlGameActivity) GamePlay.this.activity).soundsUtil.playHighScoreSound();
                                else if (GamePlay.this.activity instanceof MultiplRealTimeActivity)
                                        ((MultiplRealTimeActivity) GamePlay.this.activity).soundsUtil.playHighScoreSound();
                                }
                        }, LOW_ELAPSE);
                        this.highScoreSoundPlayed = true;
                    }
                    highReached = true;
                    highScoreDone = highReached;
                }
            } catch (Exception ex) {
                log.warn("[testHighScore] " + "ERROR transforming high score in number", ex);
            }
            return highReached;
        } finally {
            log.debug("[testHighScore] " + "END");
        }

    }

}
