/*
 * Runs the two-player single-player card game on one Android screen: the local user plays the
 * bottom hand face up, the other side plays the top hand face down and moves automatically, and
 * both share a center row of cards. init binds the views and builds or keeps the Game;
 * specificStartPlaying lays out the center and the hands and picks who moves first; playNext,
 * checkThrow and doThrowCard then alternate turns, and captured center cards go to per-player
 * gathered piles. nextPlayer notices when every hand is empty and either restarts dealing or, once
 * the deck is also empty, scores the hand and fills the points table. Much of the flow runs later
 * through mHandler postings, so turn state held in the GamePlay superclass (activePlayerIndex,
 * animatedView, centerAnimatedViews, selectionAuto) must stay consistent between callbacks. Coin
 * fractions earned by hand position build up and are turned into whole coins by
 * saveTotCoinsGained.
 */
package com.brilenia.clubs.singlepl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brilenia.clubs.R;
import com.brilenia.clubs.containers.PointsContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.game.Game;
import com.brilenia.clubs.game.GamePlay;
import com.brilenia.clubs.game.Player;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.util.AnimationsUtil;
import com.brilenia.clubs.util.CardMovingMediatorImpl;
import com.brilenia.clubs.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SinglePlayerGamePlay extends GamePlay{

	private static final LocalLog log = new LocalLog(SinglePlayerGamePlay.class);
	/**
	 * Coin fraction for position 0, which nextPlayer assigns when the human's last hand scored
	 * exactly 5 points; updateCoinsGained adds it to totCoinsGained.
	 */
	private static final float FIRST_PLACE_COINS_GAINED = 0.4f;
	/**
	 * Coin fraction for position 1, the default position, kept when the last hand scored 3 or 4
	 * points.
	 */
	private static final float SECOND_PLACE_COINS_GAINED = 0.2f;
	/**
	 * Coin fraction for position 2, used when the last hand scored 1 or 2 points; position 3 (0
	 * points or fewer) earns nothing.
	 */
	private static final float LAST_PLACE_COINS_GAINED = 0.1f;
	
	/**
	 * The constructor only hands the activity and the Games client to GamePlay; views are bound
	 * and the Game is created in init.
	 */
	public SinglePlayerGamePlay(SinglePlGameActivity activity,GoogleApiClient mGoogleApiClient){
		super(activity, mGoogleApiClient);
	}
	
	/**
	 * Binds every screen view, clears the card rows and creates the Game unless one already
	 * exists. The view lookups must come before resetAllGame, which dereferences the three card
	 * layouts, and before anything else touches a view field.
	 */
	@Override
	protected void init(){
		log.debug("[init] INIT");
		try{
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
			gatheredCardsTop  = (FrameLayout) activity.findViewById(R.id.gatheredCardsTop);
			gatheredCardsBottom = (FrameLayout) activity.findViewById(R.id.gatheredCardsBottom);
			cardsCountTop = (TextView) activity.findViewById(R.id.cardsCountTop);
			clubsCountTop = (TextView) activity.findViewById(R.id.clubsCountTop);
			clubs_icon_top = (ImageView) activity.findViewById(R.id.clubs_icon_top);
			diamonds_icon_top = (ImageView) activity.findViewById(R.id.diamonds_icon_top);
			cardsCountBottom = (TextView) activity.findViewById(R.id.cardsCountBottom);
			clubsCountBottom = (TextView) activity.findViewById(R.id.clubsCountBottom); 
			clubs_icon_bottom = (ImageView) activity.findViewById(R.id.clubs_icon_bottom);
			diamonds_icon_bottom = (ImageView)activity.findViewById(R.id.diamonds_icon_bottom);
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

			highScoreInSPl = (TextView) activity.findViewById(R.id.highScoreInSPl);
			yourScoreInSPl = (TextView) activity.findViewById(R.id.yourScoreInSPl);
			startNewHandArrow = (ImageView) activity.findViewById(R.id.startNewHandArrow);

			// Clean all
			resetAllGame();
			AnimationsUtil.addCardsLayoutAnimation(topCardsLayout, false);
			AnimationsUtil.addCardsLayoutAnimation(centerCardsLayout, false);
			AnimationsUtil.addCardsLayoutAnimation(bottomCardsLayout, false);
			
			log.debug("[init] game: "+game);
			// Returning here keeps a game in progress untouched; only the views were rebound and
			// the card rows emptied.
			if(game != null){
				log.debug("[init] Game initiated before");
				return;
			}
			log.debug("[init] players: "+players);
			// The constructor is chosen from whatever has been preset, checked in this order: a
			// full players array, then player names, then starterIndex with myName, and finally
			// myIndex alone.
			if (players != null) {
				log.debug("[init] initiating game with pre setted players");
				game = new Game(players);
			} else if (playersName != null && starterIndex != null) {
				log.debug("[init] initiating game with pre setted player names");
				game = new Game(playersName, myIndex);
			} else if(starterIndex != null){
				log.debug("[init] initiating game with myIndex, myName");
				game = new Game(myIndex, myName);
			}else{
				log.debug("[init] initiating game with myIndex");
				game = new Game(myIndex);
			}
			return;
		}finally{
			log.debug("[init] END");
		}
	}

	/**
	 * Lays out the table for a deal and hands the first move to the non-starter. starterIndex must
	 * be non-null and 0 or 1: it is unboxed by both switches, so null throws, and any other value
	 * skips them. The method ends with saveTotCoinsGained, so coin fractions from earlier hands
	 * are converted at the start of each deal.
	 */
	@Override
	protected void specificStartPlaying(){
		log.debug("[specificStartPlaying] "+"INIT");
		try{
			// The four center cards are placed only while first4CardsGetted is false; once set,
			// later calls redraw the hands but leave the center row as it is. Each center view's
			// tag is its map key, which later code compares with Card.getCardImg(), so keys and
			// image names have to match.
			if (!first4CardsGetted) {
				first4CardsGetted = true;
				Map<String, Card> first4CardsM = game.getFirst4Cards();
				for (Map.Entry<String, Card> entry : first4CardsM.entrySet()) {
					Card card = entry.getValue();
					ImageView iv_card = new ImageView(activity);
					String imgName = card.getCardImg();
					log.debug("imgName: " + imgName);
					int imgId = Utilities.getDrawable(activity.getApplicationContext(),imgName);
					log.debug("imgId: " + imgId);
					card.setImgId(imgId);
					iv_card.setImageResource(imgId);
					iv_card.setTag(entry.getKey());
					centerCardsLayout.addView(iv_card);
					super.attachCenterViewAnimations(iv_card);
				}
				// Remove corresponding CoveredCards
				switch (starterIndex) {
				case 0:
					bottomDeckLayout.setVisibility(View.INVISIBLE);
					topDeckLayout.setVisibility(View.VISIBLE);
					AnimationsUtil.doAlphaAnimation(topDeckLayout, 0.0f,THREE_QUARTER_ALPHA);
					break;
				case 1:
					topDeckLayout.setVisibility(View.INVISIBLE);
					bottomDeckLayout.setVisibility(View.VISIBLE);
					AnimationsUtil.doAlphaAnimation(bottomDeckLayout, 0.0f,THREE_QUARTER_ALPHA);
					break;
				}
			}
			// With no cards left in the deck this deal is the last hand: the device vibrates when
			// soundsUtil exists, the starter's stack fades out and lastHand is set. The move
			// always goes to the other player, e.g. starterIndex 0 gives activePlayerIndex 1.
			switch (starterIndex) {
			case 0:
				if (game.getDeck().getTotalCards() <= 0) {
					if(((SinglePlGameActivity)activity).soundsUtil != null){
						((SinglePlGameActivity)activity).soundsUtil.vibrateLastHand();
					}
					AnimationsUtil.doAlphaAnimation(topDeckLayout, FULL_ALPHA,0.0f);
					lastHand = true;
				}
				activePlayerIndex = 1;
				break;
			case 1:
				if (game.getDeck().getTotalCards() <= 0) {
					if(((SinglePlGameActivity)activity).soundsUtil != null){
						((SinglePlGameActivity)activity).soundsUtil.vibrateLastHand();
					}
					AnimationsUtil.doAlphaAnimation(bottomDeckLayout, FULL_ALPHA,0.0f);
					lastHand = true;
				}
				activePlayerIndex = 0;
				break;
			}
			// Set player names and cards
			players = game.getPlayers();
			// Player 0 is named and drawn in the top row and player 1 in the bottom row;
			// setLayoutCards uses the same index to choose face-down or face-up images.
			for (int i = 0; i < players.length; i++) {
				Player player = players[i];
				LinearLayout containerL = null;
				switch (i) {
				case 0:
					player_0.setText(Utilities.getRoundedPlName(player.getName()));
					player_0.setVisibility(View.VISIBLE);
					containerL = topCardsLayout;
					break;
				case 1:
					player_1.setText(Utilities.getRoundedPlName(player.getName()));
					player_1.setVisibility(View.VISIBLE);
					containerL = bottomCardsLayout;
					break;
				}
				setLayoutCards(containerL, player,i);
			}
			// Save coins gained
			saveTotCoinsGained();
		}finally{
			log.debug("[specificStartPlaying] "+"END");
		}
	}

	/**
	 * Adds at most the first four cards of the hand, in the map's iteration order, as new
	 * ImageViews. Each view id is index and position joined as a decimal string, e.g. index 1 and
	 * the third card give "12", that is 12, while index 0 gives ids 0 to 3 because the leading
	 * zero is dropped. The image level is the 1-based position, since childCard is incremented
	 * before setImageLevel.
	 */
	@Override
	protected void setLayoutCards(LinearLayout containerL, Player player,int index){
		log.debug("[setLayoutCards] "+"INIT");
		try{
			Map<String, Card> cards = player.getHand().getCardsM();
			int size = cards.size();
			log.debug("cards size: "+size);
			int childCard = 0;
			Card card = null;
			for (Map.Entry<String, Card> entry : cards.entrySet()) {
				// The else branch ends the loop at the fifth entry, so larger hands show only four
				// views.
				if(childCard < 4){
					card = entry.getValue();
					
					ImageView iv_card = new ImageView(activity);
					String id = "" + index + childCard;
					iv_card.setId(Integer.valueOf(id));
					childCard++;
					iv_card.setImageLevel(childCard);
					switch (index) {
					// Player 0's cards show the back image, and the card's imgId is set to that
					// back image too; animateIACombination loads the face image again before
					// revealing a card.
					case 0:
						String imgName = Card.getBlueBackVertImg();
						log.debug("imgName: " + imgName);
						int imgId = Utilities.getDrawable(activity.getApplicationContext(),imgName);
						log.debug("imgId: " + imgId);
						card.setImgId(imgId);
						iv_card.setImageResource(imgId);
						break;
					// Player 1's cards show their faces, and only this row receives
					// attachViewAnimations from GamePlay.
					case 1:
						imgName = card.getCardImg();
						log.debug("imgName: " + imgName);
						imgId = Utilities.getDrawable(activity.getApplicationContext(),imgName);
						log.debug("imgId: " + imgId);
						card.setImgId(imgId);
						iv_card.setImageResource(imgId);
						super.attachViewAnimations(iv_card);
						break;
					}
					// The tag is the map key; doThrowCard and gatherCards2Get read it back as the
					// image name and as the id passed to Hand.removeCard.
					iv_card.setTag(entry.getKey());
					containerL.addView(iv_card);
				}else{
					break;
				}
			}
			return;
		}finally{
			log.debug("[setLayoutCards] "+"END");
		}
	}
	
	/**
	 * Empties only the three card rows; hands, deck, scores, deck stacks and gathered piles are
	 * left as they are.
	 */
	@Override
	public void resetAllGame(){
		log.debug("[resetAllGame] "+"INIT");
		topCardsLayout.removeAllViews();
		centerCardsLayout.removeAllViews();
		bottomCardsLayout.removeAllViews();
		log.debug("[resetAllGame] "+"END");
	}

	/**
	 * Decides whether the active player may throw now, copying the center row's ImageViews into
	 * liveView for the hand's checks. For the human it returns false with no selected card, true
	 * with an empty center (clearing iCanThrowCombinations), true when the hand reports no
	 * combination or exactly one, and otherwise defers to validateCombination(null) for a choice
	 * among several. For the automatic player it stores the hand's choice in selectionAuto and
	 * returns true.
	 */
	@Override
	protected boolean checkThrow(){
		log.debug("[checkThrow] "+"INIT");
		boolean result = false;
		try{
			LinkedList<ImageView> liveView = new LinkedList<ImageView>();
			int childCount = centerCardsLayout.getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					liveView.add((ImageView) centerCardsLayout.getChildAt(i));
				}
			}
			Player player = game.getPlayers()[activePlayerIndex];
			if (activePlayerIndex == myIndex) {
				if(animatedView == null){
					log.debug("[checkThrow] "+"no card selected from human player");
					return result;
				}
				if (liveView.isEmpty()) {
					log.debug("[checkThrow] "+"no cards in center");
					iCanThrowCombinations = null;
					result = true;
					return result;
				} else {
					// The selected view's tag is the card image name, from which a Card is rebuilt
					// for the test.
					Card card2Throw = new Card(String.valueOf(animatedView.getTag()));
					iCanThrowCombinations = player.getHand().testIfCanThrowThisNow(card2Throw, liveView);
					if (iCanThrowCombinations == null || iCanThrowCombinations.isEmpty()) {
						result = true;
						return result;
					} else if (iCanThrowCombinations.size() == 1) {
						result = true;
						return result;
					} else {
						result = super.validateCombination(null);
						return result;
					}
				}
			} else {
				selectionAuto = player.getHand().getCardToThrow(liveView);
			}
			result = true;
			return result;
		}finally{
			log.debug("[checkThrow] "+"END with resut: "+result);
		}
	}
	
	/**
	 * Carries out the throw prepared for the active player; the throw sound for the human is
	 * played before the animatedView check. When center cards are selected in centerAnimatedViews
	 * the throw becomes a capture handled by gatherCards2Get; otherwise the thrown card becomes a
	 * new face-up view in the center row.
	 */
	@Override
	protected void doThrowCard(){
		log.debug("[doThrowCard] "+"INIT");
		try{
			throwBtn.setVisibility(View.INVISIBLE);
			if(activePlayerIndex == myIndex){
				if(((SinglePlGameActivity)activity).soundsUtil != null){
					((SinglePlGameActivity)activity).soundsUtil.playThrowCardSound();
				}
			}
			if(animatedView == null){
				return;
			}
			LinearLayout currentCardsLayout = null;
			// The human throws from the bottom row and the automatic player from the top row.
			if (activePlayerIndex == myIndex) {
				currentCardsLayout = bottomCardsLayout;
			} else {
				currentCardsLayout = topCardsLayout;
			}
			Player player = game.getPlayers()[activePlayerIndex];
			if (centerAnimatedViews != null && !centerAnimatedViews.isEmpty()) {
				gatherCards2Get(currentCardsLayout, player);
				return;
			}

			// imgName is read from the tag before resetAnimatedViews runs, because the row
			// removal, the Hand removal and the new center view all rely on that name after the
			// selection is reset.
			ImageView iv_card = new ImageView(activity);
			String imgName = String.valueOf(animatedView.getTag());
			int imgId = Utilities.getDrawable(activity,imgName);
			log.debug("imgName: " + imgName);
			log.debug("imgId: " + imgId);
			iv_card.setImageResource(imgId);
			iv_card.setTag(imgName);

			List<String> cardToThrowIds = new ArrayList<String>(1);
			cardToThrowIds.add(imgName);
			super.removeViewFromLayout(currentCardsLayout, cardToThrowIds);
			player.getHand().removeCard(imgName);
			resetAnimatedViews();
			centerCardsLayout.addView(iv_card);
			super.attachCenterViewAnimations(iv_card);
		}finally{
			log.debug("[doThrowCard] "+"END");
		}
	}
	
	/**
	 * Captures the selected center cards together with the thrower's card. lastGatheredIndex is
	 * set first because nextPlayer later gives any center cards left at the end of the hand to
	 * that player. Each captured card (the center ones through gatherCenterViewCards, then the
	 * thrown one) is scored with updateScore and added to the gathered pile as a new view showing
	 * R.drawable.b1fh with the same tag. The thrown card leaves both the row and the Hand, and
	 * animatedView is cleared so the next turn starts with no selection.
	 */
	private void gatherCards2Get(LinearLayout currentCardsLayout, Player player) {
		log.debug("[gatherCards2Get] "+"INIT with centerAnimatedViews: "+centerAnimatedViews);
		try{
			ImageView iv_card = null;
			lastGatheredIndex = activePlayerIndex;
			gatherCenterViewCards();
			List<String> cardToThrowIds = new ArrayList<String>(1);
			updateScore(String.valueOf(animatedView.getTag()));
			iv_card = new ImageView(activity);
			iv_card.setTag(animatedView.getTag());
			iv_card.setImageResource(R.drawable.b1fh);
			cardToThrowIds.add(String.valueOf(animatedView.getTag()));
			removeViewFromLayout(currentCardsLayout, cardToThrowIds);
			player.getHand().removeCard(String.valueOf(animatedView.getTag()));
			animatedView = null;
			super.addView2Gathered(iv_card);
		}finally{
			log.debug("[gatherCards2Get] "+"END");
		}
	}
	
	/**
	 * Scores every view in centerAnimatedViews, adds a copy of each to the gathered pile, then
	 * removes them all from the center row by tag in one call. Clearing centerAnimatedViews
	 * afterwards is what makes the next doThrowCard place a card instead of capturing again.
	 * nextPlayer also calls it at the end of a hand, after running animateCenterCards on every
	 * remaining center view.
	 */
	private void gatherCenterViewCards(){
		log.debug("[gatherCenterViewCards] "+"INIT");
		try{
			List<String> cardToThrowIds = new ArrayList<String>(centerAnimatedViews.size());
			ImageView iv_card = null;
			for (View view : centerAnimatedViews) {
				updateScore(String.valueOf(view.getTag()));
				iv_card = new ImageView(activity);
				iv_card.setTag(view.getTag());
				iv_card.setImageResource(R.drawable.b1fh);
				cardToThrowIds.add(String.valueOf(view.getTag()));
				super.addView2Gathered(iv_card);
			}
			removeViewFromLayout(centerCardsLayout, cardToThrowIds);
			centerAnimatedViews.clear();
		}finally{
			log.debug("[gatherCenterViewCards] "+"END");
		}		
	}
	
	/**
	 * Makes index the active player and activates its row. For the human it starts the turn timer
	 * used for scoring and then waits for input; for the automatic player it runs checkThrow,
	 * which fills selectionAuto, and plays the move through animateIACombination after
	 * LARGE_TIME_ELAPSE.
	 */
	@Override
	protected void playNext(int index){
		log.debug("[playNext] "+"INIT with index: "+index);
		try{
			activePlayerIndex = index;
			super.setActiveLayoutToPlay(index);
			if (index == myIndex) {
				log.debug("[playNext] "+"It's my turn.");
				// Start timer to calculate user scores
				super.startTurnTimeScore();
			} else {
				// The empty branch leaves the turn waiting when checkThrow returns false; for this
				// side checkThrow returns true whenever it completes.
				if (!checkThrow()) {//I can't. Wait
				} else {// I can. Play
					// To create suspence
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							animateIACombination();
						}
					}, LARGE_TIME_ELAPSE);
				}
			}
		}finally{
			log.debug("[playNext] "+"END");
		}
	}
	
	/**
	 * Shows the automatic player's move: finds the top-row view whose tag equals the chosen card's
	 * image name, swaps its back image for the face and makes it animatedView, then runs
	 * animateCenterCards on the center view matching each card of the chosen combination, one view
	 * per card, first match only. After MORE_LARGE_TIME_ELAPSE it calls throwCard(null) to
	 * complete the move. With selectionAuto null nothing is revealed and no throw is posted.
	 */
	private void animateIACombination(){
		log.debug("[animateIACombination] "+"INIT with selectionAuto: "+selectionAuto);
		try{
			if (selectionAuto != null) {
				Card cardToThrow = selectionAuto.getCard();
				LinkedList<Card> combinationCards = selectionAuto.getCombinationCards();
				int childCountTop = topCardsLayout.getChildCount();
				for (int i = 0; i < childCountTop; i++) {
					ImageView iv = (ImageView) topCardsLayout.getChildAt(i);
					log.debug("[animateIACombination] "+"top layer view: "+iv.getTag());
					if (cardToThrow.getCardImg().equals(String.valueOf(iv.getTag()))) {
						AnimationsUtil.doAlphaAnimation(iv, FULL_ALPHA,HALF_ALPHA);
						String imgName = cardToThrow.getCardImg();
						int imgId = Utilities.getDrawable(activity,imgName);
						log.debug("imgName: " + imgName);
						log.debug("imgId: " + imgId);
						iv.setImageResource(imgId);
						animatedView = iv;
						AnimationsUtil.doAlphaAnimation(iv, FULL_ALPHA,HALF_ALPHA);
						break;
					}
				}
				if (combinationCards != null && !combinationCards.isEmpty()) {
					int animCenterViewChildCount = centerCardsLayout.getChildCount();
					for (Card card : combinationCards) {
						for (int i = 0; i < animCenterViewChildCount; i++) {
							View animCenterView = centerCardsLayout.getChildAt(i);
							if (card.getCardImg().equals(String.valueOf(animCenterView.getTag()))) {
								animateCenterCards(animCenterView);
								break;
							}
						}
					}
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						throwCard(null);
					}
				}, MORE_LARGE_TIME_ELAPSE);
			}
		}finally{
			log.debug("[animateIACombination] "+"END");
		}
	}
	
	/**
	 * Moves the game on after a throw. The loop leaves playersFinishedCards true only when every
	 * hand is empty: it breaks at the first player still holding cards, e.g. hands of 0 and 2
	 * cards stop at index 1 with false. Otherwise the turn passes to the other of the two players.
	 * With all hands empty and cards in the deck, startGame(null) runs after TIME_ELAPSE; with the
	 * deck empty too, the hand is closed and scored. Exceptions from the synchronous part are
	 * logged and swallowed, but not those raised later inside the posted runnables.
	 */
	@Override
	protected void nextPlayer(){
		log.debug("[nextPlayer] "+"INIT");
		try{
			Player[] players = game.getPlayers();
			boolean playersFinishedCards = false;
			for (int i = 0, l = players.length; i < l; i++) {
				if (players[i].getHand().getHandCardsNumber() == 0) {
					playersFinishedCards = true;
				} else {
					playersFinishedCards = false;
				}
				if (!playersFinishedCards) {
					break;
				}
			}
			log.debug("[nextPlayer] deck cards remained: " + game.getDeck().getTotalCards()+ " and playersFinishedCards: "+playersFinishedCards);
			if (!playersFinishedCards) {
				playNext(activePlayerIndex == 0 ? 1 : 0);
			} else {
				if (game.getDeck().getTotalCards() <= 0) {
					// Cards still in the center go to the last player who captured, so that player
					// becomes active and every center view is passed to animateCenterCards before
					// the delayed gathering.
					activePlayerIndex = lastGatheredIndex;
					// Select the remaining center cards for the last gathering player
					int animCenterViewChildCount = centerCardsLayout.getChildCount();
					if (animCenterViewChildCount > 0) {
						for (int i = 0; i < animCenterViewChildCount; i++) {
							animateCenterCards(centerCardsLayout.getChildAt(i));
						}
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Gathering runs before setHandFinalScore, so the leftover cards have
							// already gone through updateScore when the hand is finalized.
							gatherCenterViewCards();
							setHandFinalScore();
							// The coin position comes from the human's last hand points: 5 gives
							// 0, 3 or 4 keep this default of 1, 1 or 2 give 2, and 0 or less give
							// 3; e.g. a 2-point hand yields position 2 and
							// LAST_PLACE_COINS_GAINED. lastScore is the final entry of
							// myHandsScore, so that list must not be empty here.
							int firstScoreIndex = 1;
							// Update points
							Player me = game.getPlayers()[myIndex];
							Player other = game.getPlayers()[myIndex == 0 ? 1: 0];
							points_pl_name_0.setText(me.getName());
							points_pl_name_1.setText(other.getName());
							LayoutParams imgLayoutRight = new LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							LayoutParams imgLayout = new LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							imgLayout.gravity = Gravity.RIGHT;

							// The three columns are emptied and rebuilt from the full myHandsScore
							// and othersHandsScore lists, one row per hand, so every hand so far
							// is redrawn each time.
							myPoints.removeAllViews();
							pointsDivider.removeAllViews();
							otherPoints.removeAllViews();

							// Get last score
							PointsContainer lastScore = myHandsScore.get(myHandsScore.size() - 1);
							// Coins position from the last hand points
							if(lastScore.getPoints() == 5){
								firstScoreIndex = 0;
							}else if(lastScore.getPoints() < 3){
								firstScoreIndex = lastScore.getPoints() > 0 ? 2 : 3;								
							}
							
							updateCoinsGained(firstScoreIndex);
							// alwaysFirst survives only hands scoring more than 3 points and
							// alwaysLast only hands scoring less than 3; a 3-point hand clears
							// both. The two flags decide the achievements requested at game over.
							if(lastScore.getPoints()<=3){
								alwaysFirst = false;
							}
							if(lastScore.getPoints()>=3){
								alwaysLast = false;
							}

							// Each human row reads from left to right: cards count, cards icon,
							// clubs count, clubs icon, diamonds icon for isHas10OfDiamonds, gold
							// clubs icon for isHas2OfClubs, then the hand's points. Every icon
							// starts dimmed at SUIT_ICONS_NOT_FULL_ALPHA and is raised to
							// FULL_ALPHA when its container flag is set.
							for (PointsContainer myScoreContainer : myHandsScore) {
								LinearLayout containerL = new LinearLayout(activity);
								containerL.setOrientation(LinearLayout.HORIZONTAL);
								containerL.setLayoutParams(imgLayout);

								LayoutParams cardsNumParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								cardsNumParams.gravity = Gravity.RIGHT;
								cardsNumParams.rightMargin = 2;
								TextView pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(cardsNumParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText(String.valueOf(myScoreContainer.getCardsNumber()));
								containerL.addView(pointsTt);

								ImageView imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.cards_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (myScoreContainer.isHasCards()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(cardsNumParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText(String.valueOf(myScoreContainer.getClubsNumber()));
								containerL.addView(pointsTt);

								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.clubs_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (myScoreContainer.isHasClubs()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.diamonds_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (myScoreContainer.isHas10OfDiamonds()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.gold_clubs_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (myScoreContainer.isHas2OfClubs()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								LayoutParams pointsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								pointsParams.gravity = Gravity.RIGHT;
								pointsParams.leftMargin = 8;
								pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(pointsParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText( String.valueOf(myScoreContainer.getPoints()));
								containerL.addView(pointsTt);

								myPoints.addView(containerL);

								//Add dot divider
								TextView dotDivider = new TextView(activity);
								// One divider entry is added per human row, so the divider column
								// has as many lines as myHandsScore has entries.
								dotDivider.setLayoutParams(imgLayoutRight);
								dotDivider.setTextColor(Color.parseColor("#174105"));
								dotDivider.setText(" | ");
								pointsDivider.addView(dotDivider);
								
							}
							// The other player's rows use the same items in reverse order,
							// starting with the points (prefixed by a space) and ending with the
							// cards count.
							for (PointsContainer otherScoreContainer : othersHandsScore) {
								LinearLayout containerL = new LinearLayout(activity);
								containerL.setOrientation(LinearLayout.HORIZONTAL);
								containerL.setLayoutParams(imgLayout);
								LayoutParams cardsNumParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								cardsNumParams.gravity = Gravity.LEFT;
								cardsNumParams.rightMargin = 8;
								TextView pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(cardsNumParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText(" " +String.valueOf(otherScoreContainer.getPoints()));
								containerL.addView(pointsTt);
								
								ImageView imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.gold_clubs_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (otherScoreContainer.isHas2OfClubs()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.diamonds_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (otherScoreContainer.isHas10OfDiamonds()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.clubs_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (otherScoreContainer.isHasClubs()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								LayoutParams pointsParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								pointsParams.gravity = Gravity.RIGHT;
								pointsParams.leftMargin = 2;
								pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(pointsParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText(String.valueOf(otherScoreContainer.getClubsNumber()));
								containerL.addView(pointsTt);
								
								imgContainer = new ImageView(activity);
								imgContainer.setLayoutParams(imgLayout);
								imgContainer.setImageResource(R.drawable.cards_icon);
								imgContainer.setAlpha(SUIT_ICONS_NOT_FULL_ALPHA);
								if (otherScoreContainer.isHasCards()) {
									imgContainer.setAlpha(FULL_ALPHA);
								}
								containerL.addView(imgContainer);
								
								pointsTt = new TextView(activity);
								pointsTt.setLayoutParams(pointsParams);
								pointsTt.setTextColor(Color.parseColor("#174105"));
								pointsTt.setText(String.valueOf(otherScoreContainer.getCardsNumber()));
								containerL.addView(pointsTt);
								
								otherPoints.addView(containerL);
							}
							myTotalPoints.setText(myTotScore+"");
							otherTotalPoints.setText(othersTotScore+"");
							// Show the points screen and check if someone wins
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// After MORE_LARGE_TIME_ELAPSE the points screen opens
									// scrolled to its bottom, so the row of the hand just played
									// is in view.
									points_screen_modal.setVisibility(View.VISIBLE);
									points_screen.setVisibility(View.VISIBLE);
									startNewHandArrow.setVisibility(View.VISIBLE);
									POINTS_SCROLLER_ID.fullScroll(View.FOCUS_DOWN);
									// On a win the message depends only on myTotScore >
									// othersTotScore, so equal totals take the else branch;
									// isNewGame is set, coins are saved, the score is submitted
									// and the flag-based achievements are requested. Without a
									// winner starterIndex flips, so the next hand is started by
									// the other player.
									if(someoneWins()){
										log.debug("[nextPlayer] someone wins. GAME OVER!");
										gameOverLabel.setVisibility(View.VISIBLE);
										if (myTotScore > othersTotScore) {
											winOrLoseMsg.setText(activity.getString(R.string.you_are_the_winner));
											((SinglePlGameActivity)activity).soundsUtil.playYouWonSound();
										} else {
											winOrLoseMsg.setText(activity.getString(R.string.you_are_the_looser));
										}
										isNewGame = true;
										saveTotCoinsGained();
										sendPointsToLeaderboard();
										if(alwaysFirst){
											Utilities.unlockAchievement(activity,mGoogleApiClient, R.string.achievement_game_king);
										}if(alwaysLast){
											Utilities.unlockAchievement(activity,mGoogleApiClient, R.string.achievement_last_place);
										}
									} else {
										log.debug("[nextPlayer] changing starterIndex for the next hand");
										starterIndex = starterIndex == 0 ? 1 : 0;
									}
								}
							},MORE_LARGE_TIME_ELAPSE);
						}
					}, TIME_ELAPSE);
				} else {
					// All hands are empty but the deck still has cards, so control returns to
					// startGame(null) after TIME_ELAPSE.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startGame(null);
						}
					}, TIME_ELAPSE);
				}
			}
			return;
		}catch (Exception e) {
			log.error("[nextPlayer] ",e);
		} finally {
			log.debug("[nextPlayer] END");
		}
	}
	
	/**
	 * Submits leaderBoardTotScore to the single-player leaderboard at most once. A zero score is
	 * never sent; without a connected client nothing is sent and pointsSended stays false, so a
	 * later call can still submit. After a submit pointsSended blocks repeats, and a score at or
	 * above Utilities.COLLECT_MUCH_POINTS_LIMIT also unlocks an achievement.
	 */
	public void sendPointsToLeaderboard() {
		log.debug("[sendPointsToLeaderboard] "+"INIT");
		try{
			if(leaderBoardTotScore == 0){
				log.debug("[sendPointsToLeaderboard] "+"leaderBoardTotScore is 0");
				return;
			}
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				if(pointsSended){
					log.debug("[sendPointsToLeaderboard] "+"Points sended before.");
					return;
				}
				log.debug("[sendPointsToLeaderboard] Sending leaderBoardTotScore "+leaderBoardTotScore);
				Games.Leaderboards.submitScore(mGoogleApiClient,activity.getString(R.string.singleplayer_ranking_id),leaderBoardTotScore);
				pointsSended = true;
				if(leaderBoardTotScore >= Utilities.COLLECT_MUCH_POINTS_LIMIT){
					Utilities.unlockAchievement(activity,mGoogleApiClient, R.string.achievement_collect_much_points);				
				}
			} else {
				log.debug("[sendPointsToLeaderboard] "+"mGoogleApiClient not connected.");
			}
		}finally{
			log.debug("[sendPointsToLeaderboard] "+"END");
		}
    }
	
	/**
	 * Adds the coins gained for the given hand position to the total coins gained.
	 */
	private void updateCoinsGained(int position){
		// Positions 0 to 2 set coinsGained from their constants; position 3 sets it to zero and
		// returns before the coins icon or the network check is reached.
		log.debug("[updateCoinsGained] "+"INIT with position: "+(position+1));
		try{
			// Without players, or without the human's own player, neither coinsGained nor the
			// total changes.
			if(game.getPlayers() == null || game.getPlayers().length == 0){
				log.debug("[updateCoinsGained] "+"players null or empty");
				return;
			}
			if(game.getPlayers()[myIndex] == null){
				log.debug("[updateCoinsGained] "+"me is null");
				return;
			}
			switch (position) {
			case 0:
				coinsGained = FIRST_PLACE_COINS_GAINED;
				break;
			case 1:
				coinsGained = SECOND_PLACE_COINS_GAINED;
				break;
			case 2:
				coinsGained = LAST_PLACE_COINS_GAINED;
				break;
			case 3:
				coinsGained = 0.00f;
				return;
			}
			log.debug("[updateCoinsGained] " + "Coins gained: " + coinsGained);
			//Get coins icon
			ImageView coinsIcon = (ImageView)activity.findViewById(R.id.coins_icon);
			//Check if there's internet
			if(!Utilities.isNetworkAvailable(activity)){
				if(coinsIcon != null){
					coinsIcon.setVisibility(View.GONE);
				}
				return;
			}
			// Fractions build up only while mBillUtil reports fewer than 35 coins; at 35 or more
			// the icon keeps its state and totCoinsGained stays unchanged.
			if (((SinglePlGameActivity)activity).mBillUtil.getMCoins() < 35) {// Coins are below 35
				if(coinsIcon != null){
					coinsIcon.setVisibility(View.VISIBLE);
				}
				totCoinsGained += coinsGained;			
			}
		}finally{
			log.debug("[updateCoinsGained] "+"END with totCoinsGained: "+totCoinsGained);
		}
	}
	
	/**
	 * Turns accumulated coin fractions into at most one whole coin per call. When totCoinsGained
	 * exceeds GET_COIN_LIMIT, one coin is added through mBillUtil, the limit is subtracted so the
	 * remainder carries over, accumulativeCoinsGained grows by one and an analytics event is
	 * logged; e.g. a total of the limit plus 0.1 grants one coin and leaves 0.1. The sound and
	 * counter animation are posted after LARGE_TIME_ELAPSE only when coins_in_game exists.
	 */
	public void saveTotCoinsGained(){
		log.debug("[saveTotCoinsGained] "+"INIT with totCoinsGained: "+totCoinsGained);
		int totCoinsGainedInt = 0;
		if(totCoinsGained > GET_COIN_LIMIT){
			totCoinsGainedInt = 1;
		}
		// actualCoins is read before addToCoins, so the counter animates from the old balance to
		// the old balance plus one.
		final int actualCoins = ((SinglePlGameActivity)activity).mBillUtil.getMCoins();
		if(totCoinsGainedInt == 1){
			if(coins_in_game != null){
				final int totCoinsGainedIntFinal = totCoinsGainedInt;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((SinglePlGameActivity)activity).soundsUtil.playCoinGainedSound();
						Utilities.animateNumberTextView(actualCoins,actualCoins + totCoinsGainedIntFinal, coins_in_game,true);
					}
				}, LARGE_TIME_ELAPSE);
			}
			totCoinsGained -= GET_COIN_LIMIT;
			accumulativeCoinsGained += 1;
			((SinglePlGameActivity)activity).mBillUtil.addToCoins(totCoinsGainedInt);
			Bundle bundle = new Bundle();
		    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "add_coin");
		    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Ad a coin in Single Player");
		    bundle.putString(FirebaseAnalytics.Param.VALUE, totCoinsGainedInt+"");
		    ((SinglePlGameActivity)activity).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
		}
		// Once accumulativeCoinsGained reaches 2, the coins keeper achievement is requested on
		// every later call, not only on the call that reaches it.
		if(accumulativeCoinsGained >= 2){
			log.debug("[saveTotCoinsGained] "+"Gained "+2+" or more minutes. Unlocking coinskeeper achievement!");
			Utilities.unlockAchievement(activity,mGoogleApiClient, R.string.achievement_coins_keeper);
		}
		log.debug("[saveTotCoinsGained] "+"END");
	}
}
