/*
 * Plays a whole game against the computer through the activity's views under Robolectric, then
 * checks a crafted two-deal hand end to end. Each step picks a bottom card that can take (found
 * with a fresh Hand), taps it, resolves the choice balloon or the marked cards, presses Throw, and
 * idles the looper so the computer answers. At each points screen it recomputes both players' hand
 * points, running totals, score and coin accrual from the views and compares them with what is
 * shown. The helpers read numbers and child counts from views by id and rely on field a, which
 * each test sets first.
 */
package com.brilenia.clubs.singlepl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenia.clubs.R;
import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.deck.Deck;
import com.brilenia.clubs.deck.Hand;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.internal.GamesService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The job: a whole game against the computer, played by taps on the table, hand after hand until someone wins. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlGameTest {

	/**
	 * The activity under test; each test builds a new one before calling any helper.
	 */
	private SinglePlGameActivity a;

	/**
	 * Parses the whole text of a TextView, so a label that is not a bare integer throws
	 * NumberFormatException.
	 */
	private int num(int id) {
		return Integer.parseInt(((TextView) a.findViewById(id)).getText().toString());
	}

	private int kids(int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	/**
	 * Recomputes one player's points for a hand: 26 cards give 1, 27 or more give 2, more than 6
	 * clubs give 1, and each fully opaque icon gives 1. For example 30 cards, 7 clubs and one icon
	 * lit gives 2+1+1 = 4.
	 */
	private int handPoints(int cards, int clubs, int c02Icon, int d10Icon) {
		return (cards >= 26 ? 1 : 0) + (cards > 26 ? 1 : 0) + (clubs > 6 ? 1 : 0)
				+ (a.findViewById(c02Icon).getAlpha() == 1f ? 1 : 0) + (a.findViewById(d10Icon).getAlpha() == 1f ? 1 : 0);
	}

	/**
	 * Casts every child, so a non-ImageView child in the group throws ClassCastException.
	 */
	public static List<ImageView> views(ViewGroup g) {
		List<ImageView> r = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) r.add((ImageView) g.getChildAt(i));
		return r;
	}

	/**
	 * Asks a new Hand which center cards the card's tag could take; an empty list means the card
	 * can only be thrown.
	 */
	public static LinkedList<CanThrowContainer> captures(View card, ViewGroup center) {
		return new Hand().testIfCanThrowThisNow(new Card(String.valueOf(card.getTag())), views(center));
	}

	@Test
	public void wholeGameAgainstTheComputer() {
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100)); // fewer animation frames: a game is long
		// Both are called before the activity is built, so it starts from their reset state.
		GamesService.reset();
		IabHelper.resetForTest();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.player_name_key), "Maximilian").commit();
		a = Robolectric.buildActivity(SinglePlGameActivity.class, new Intent(app, SinglePlGameActivity.class)
				.putExtra(Utilities.GAME_CLIENT_CONNECTED_FLAG, "N")).setup().get();
		// Lets the first deal's queued work run before the views are read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ViewGroup top = a.findViewById(R.id.topCardsLayout), center = a.findViewById(R.id.centerCardsLayout),
				bottom = a.findViewById(R.id.bottomCardsLayout);
		TextView throwBtn = a.findViewById(R.id.throwBtn);
		View points = a.findViewById(R.id.points_screen), over = a.findViewById(R.id.gameOverLabel);
		assertEquals("Maximili...", ((TextView) a.findViewById(R.id.player_1)).getText().toString());
		assertFalse(((TextView) a.findViewById(R.id.player_0)).getText().toString().isEmpty());
		// Computer cards show the back drawable, while the player's cards show the drawable their
		// tag maps to.
		assertEquals(R.drawable.b1fv, shadowOf(((ImageView) top.getChildAt(0)).getDrawable()).getCreatedFromResId());
		String face = String.valueOf(bottom.getChildAt(0).getTag());
		assertEquals(Utilities.getDrawable(a, face), shadowOf(((ImageView) bottom.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// score holds the last shown score so each hand's increase can be isolated; gained sums
		// fractional coin credit across hands.
		int hands = 0, myTot = 0, otherTot = 0, score = 0;
		float gained = 0;
		boolean unselected = false;
		// Caps the game at 25 hands; the loop normally leaves through the game-over break.
		while (hands < 25) {
			// Each deal gives four cards to each player and four to the middle, so the three
			// counts concatenate to "444".
			assertEquals("444", "" + top.getChildCount() + bottom.getChildCount() + center.getChildCount());
			assertNotEquals(a.findViewById(R.id.topDeckLayout).getVisibility(), a.findViewById(R.id.bottomDeckLayout).getVisibility());
			// The 300-step bound stops a stuck hand from looping forever; the hand ends when the
			// points screen becomes visible.
			for (int step = 0; points.getVisibility() != View.VISIBLE && step < 300; step++) {
				ShadowLog.clear();
				int topBefore = top.getChildCount(), topGot = num(R.id.cardsCountTop);
				boolean computerCan = false;
				for (View c : views(top)) computerCan |= !captures(c, center).isEmpty();
				View card = bottom.getChildCount() > 0 ? bottom.getChildAt(0) : null; // a card that takes, if any
				// The last card able to take replaces the default first card, so a capture is
				// preferred whenever one exists.
				for (View c : views(bottom)) if (!captures(c, center).isEmpty()) card = c;
				if (card != null) {
					LinkedList<CanThrowContainer> caps = captures(card, center);
					// The first combination of the last capture option is the set of middle cards
					// expected to be taken; it stays empty when nothing can be taken.
					List<Card> set = caps.isEmpty() ? new ArrayList<Card>() : caps.getLast().getAllCombinations().values().iterator().next();
					card.performClick();
					Dialog balloon = ShadowDialog.getLatestDialog();
					if (balloon != null && balloon.isShowing()) { // pick the middle cards that sum to my card
						// The balloon appears only when there is more than one way to take.
						assertTrue(caps.size() > 1);
						for (Card c : set) for (View v : views(center)) if (c.getCardImg().equals(v.getTag())) v.performClick();
					} else if (throwBtn.getVisibility() == View.VISIBLE && caps.size() == 1) { // the taken cards are marked
						for (View v : views(center)) assertEquals(set.toString().contains("" + v.getTag()), v.getAnimation() != null);
					}
					if (throwBtn.getVisibility() == View.VISIBLE && caps.size() < 2 && !unselected) { // tapped again: unselected
						card.performClick();
						assertEquals(View.INVISIBLE, throwBtn.getVisibility());
						card.performClick();
						unselected = true;
					}
					// The button reads the take label when a capture exists, and the throw label
					// otherwise.
					if (throwBtn.getVisibility() == View.VISIBLE) {
						assertEquals(a.getString(caps.isEmpty() ? R.string.btn_throw_text : R.string.btn_get_text), throwBtn.getText());
						int got = num(R.id.cardsCountBottom), inCenter = center.getChildCount();
						a.throwCard(throwBtn);
						// Taking two middle cards adds 3 to my count (the two plus my own) and
						// shrinks the middle by 2; a plain throw adds none to my count and one
						// card to the middle.
						assertEquals(caps.isEmpty() ? 0 : set.size() + 1, num(R.id.cardsCountBottom) - got);
						assertEquals(caps.isEmpty() ? 1 : -set.size(), center.getChildCount() - inCenter);
					}
				}
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				// Checked only when the computer laid exactly one card this step: its taken count
				// must grow exactly when it could take.
				if (top.getChildCount() == topBefore - 1) assertEquals(computerCan, num(R.id.cardsCountTop) > topGot);
			}
			// the hand is over: all 52 cards gathered, the points screen lists every hand and counts it right
			hands++;
			assertEquals(View.VISIBLE, points.getVisibility());
			// After a hand, every card in the deck has been gathered by one side or the other.
			assertEquals(52, num(R.id.cardsCountTop) + num(R.id.cardsCountBottom));
			assertEquals(13, num(R.id.clubsCountTop) + num(R.id.clubsCountBottom));
			assertEquals(52 + 2, kids(R.id.gatheredCardsTop) + kids(R.id.gatheredCardsBottom));
			int mine = handPoints(num(R.id.cardsCountBottom), num(R.id.clubsCountBottom), R.id.clubs_icon_bottom, R.id.diamonds_icon_bottom);
			int other = handPoints(num(R.id.cardsCountTop), num(R.id.clubsCountTop), R.id.clubs_icon_top, R.id.diamonds_icon_top);
			// The five points always split: 26/26 or 27/25 yields 2 card points, one side has more
			// than 6 of the 13 clubs, and the two icons add 2.
			assertEquals(5, mine + other);
			myTot += mine;
			otherTot += other;
			assertEquals(hands, kids(R.id.myPoints));
			assertEquals(hands, kids(R.id.otherPoints));
			// The newest row belongs to this hand, and its last child shows that hand's points.
			ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.myPoints)).getChildAt(hands - 1);
			assertEquals("" + mine, ((TextView) row.getChildAt(row.getChildCount() - 1)).getText());
			assertEquals(myTot, num(R.id.myTotalPoints));
			assertEquals(otherTot, num(R.id.otherTotalPoints));
			// running score: 24 turns of time bonus (1..30 each), 40 for each coin card, the hand's points multiplied
			int specials = (a.findViewById(R.id.clubs_icon_bottom).getAlpha() == 1f ? 1 : 0) + (a.findViewById(R.id.diamonds_icon_bottom).getAlpha() == 1f ? 1 : 0);
			// Example: a hand of 2 points with one icon lit and a score rise of 200 leaves a bonus
			// of 200 - 40 - 4 = 156.
			int bonus = num(R.id.yourScoreInPointsTb) - score - 40 * specials - (mine == 5 ? 250 : mine == 4 ? 160 : mine == 3 ? 9 : 2 * mine);
			assertTrue("time bonus " + bonus, bonus >= 24 && bonus <= 720);
			score = num(R.id.yourScoreInPointsTb);
			assertEquals(score, num(R.id.yourScoreInSPl));
			int coins = a.mBillUtil.getMCoins();
			// Credit accrues only while coins are under 35: 0.4 for a 5-point hand, 0.2 for 3 or 4
			// points, 0.1 for 1 or 2.
			if (coins < 35) gained += mine == 5 ? 0.4f : mine >= 3 ? 0.2f : mine > 0 ? 0.1f : 0f;
			// At game over no next hand starts, so the coin check below is skipped.
			if (over.getVisibility() == View.VISIBLE) break;
			a.findViewById(R.id.startNewHandArrow).performClick(); // the next hand: fresh counters, coins saved
			// Once credit passes 0.95, one coin is added and 0.95 is removed; for example 0.4 +
			// 0.4 + 0.2 = 1.0 yields a coin and leaves 0.05. A negative coin count is not raised.
			if (gained > 0.95f) {
				gained -= 0.95f;
				coins = coins < 0 ? coins : coins + 1;
			}
			assertEquals(coins, a.mBillUtil.getMCoins());
			assertEquals(View.GONE, points.getVisibility());
			assertEquals(0, num(R.id.cardsCountTop) + num(R.id.cardsCountBottom));
		}
		// Also fails if 25 hands pass without the game ending.
		assertEquals(View.VISIBLE, over.getVisibility());
		assertEquals(a.getString(myTot > otherTot ? R.string.you_are_the_winner : R.string.you_are_the_looser),
				((TextView) a.findViewById(R.id.winOrLoseMsg)).getText().toString());
		// The game ends only after one side reaches 21 total points.
		assertTrue(Math.max(myTot, otherTot) >= 21);
		assertEquals(score, num(R.id.yourScoreInPointsTb)); // kept for submission
		((ViewGroup) ((ViewGroup) over).getChildAt(0)).getChildAt(1).performClick(); // new game
		assertEquals(View.GONE, over.getVisibility());
		assertEquals(View.GONE, points.getVisibility());
		assertEquals("444", "" + top.getChildCount() + bottom.getChildCount() + center.getChildCount());
	}

	/**
	 * Waits up to 100 ticks of 100 ms until the computer has played and it is index 1's turn, then
	 * taps the named card and throws; the card name is the failure message if the button never
	 * shows.
	 */
	private void myMove(String card) { // when the computer has played, my card and Throw
		ViewGroup top = a.findViewById(R.id.topCardsLayout), bottom = a.findViewById(R.id.bottomCardsLayout);
		for (int i = 0; i < 100 && !(top.getChildCount() < bottom.getChildCount()
				&& (Integer) ReflectionHelpers.getField(a.gamePlay, "activePlayerIndex") == 1); i++)
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		for (View v : views(bottom)) if (card.equals(v.getTag())) v.performClick();
		TextView throwBtn = a.findViewById(R.id.throwBtn);
		assertEquals(card, View.VISIBLE, throwBtn.getVisibility());
		a.throwCard(throwBtn);
	}

	@Test
	public void oneThrowATurnLeftoversToTheLastTakerCoinKeptAtGameOver() {
		GamesService.reset();
		IabHelper.resetForTest();
		Context app = RuntimeEnvironment.getApplication();
		a = Robolectric.buildActivity(SinglePlGameActivity.class, new Intent(app, SinglePlGameActivity.class)
				.putExtra(Utilities.GAME_CLIENT_CONNECTED_FLAG, "N")).setup().get();
		// The cards are added in exactly this order, so the deal is fixed and the moves below can
		// name their cards.
		Deck deck = new Deck(); // two deals; in the second, the last, nobody takes
		deck.getCards().clear();
		for (String c : "h13 h10 h12 d01 d05 h11 s01 h05 s13 s12 s11 s10 d09 c01 d11 d02 d12 s04 d13 d08".split(" "))
			deck.getCards().add(new Card(c));
		a.gamePlay.game.setDeck(deck);
		ReflectionHelpers.setField(a.gamePlay, "starterIndex", 1); // the computer plays first
		// Lets the first deal and the computer's opening move run.
		ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
		ViewGroup bottom = a.findViewById(R.id.bottomCardsLayout);
		myMove("h13");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		for (View v : views(bottom)) if ("d05".equals(v.getTag())) v.performClick(); // a second card this turn: refused
		assertEquals(View.INVISIBLE, a.findViewById(R.id.throwBtn).getVisibility());
		for (String c : new String[] {"h12", "d05", "s01", "d09", "d11", "d12"}) myMove(c); // s01: I take last
		ReflectionHelpers.setField(a.gamePlay, "myTotScore", 25); // this hand ends the game
		ReflectionHelpers.setField(a.gamePlay, "totCoinsGained", 0.96f); // with a whole coin pending
		ReflectionHelpers.setField(a.mBillUtil, "mCoins", 5);
		myMove("d13");
		View over = a.findViewById(R.id.gameOverLabel);
		// Polls for up to five seconds while the last hand's end and the game-over screen play
		// out.
		for (int i = 0; i < 50 && over.getVisibility() != View.VISIBLE; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, over.getVisibility());
		assertEquals(6 + 8, num(R.id.cardsCountBottom)); // the 8 cards left in the middle are mine
		assertEquals(6, num(R.id.cardsCountTop));
		((ViewGroup) ((ViewGroup) over).getChildAt(0)).getChildAt(1).performClick(); // new game: the coin is kept
		// The pending 0.96 credit passes the 0.95 threshold, so 5 coins become 6.
		assertEquals(6, a.mBillUtil.getMCoins());
	}
}
