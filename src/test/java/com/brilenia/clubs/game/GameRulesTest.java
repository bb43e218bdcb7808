/*
 * Checks the single-player rules directly on cards, hands, the deck, the game and the scoring,
 * without any activity; Robolectric is needed only for the ImageViews that carry card names as
 * tags, as the table's views do. cards builds cards from names such as "h13", table builds tagged
 * views, takes collects each possible capture for a played card as a string, and hand fills a Hand
 * through putCard2Map.
 */
package com.brilenia.clubs.game;

import static org.junit.Assert.*;

import android.widget.ImageView;

import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.containers.PointsContainer;
import com.brilenia.clubs.containers.SelectionContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.deck.Deck;
import com.brilenia.clubs.deck.Hand;
import com.brilenia.clubs.singlepl.SinglePlayerGamePlay;
import com.brilenia.clubs.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the single-player game rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	private static LinkedList<Card> cards(String... names) {
		LinkedList<Card> r = new LinkedList<>();
		for (String n : names) r.add(new Card(n));
		return r;
	}

	private static List<ImageView> table(String... names) {
		List<ImageView> r = new ArrayList<>();
		for (String n : names) {
			ImageView v = new ImageView(RuntimeEnvironment.getApplication());
			v.setTag(n);
			r.add(v);
		}
		return r;
	}

	private static Set<String> takes(String card, String... middle) {
		Set<String> r = new HashSet<>();
		for (CanThrowContainer c : new Hand().testIfCanThrowThisNow(new Card(card), table(middle)))
			r.add(c.getAllCombinations().get(c.getCard()).toString());
		return r;
	}

	private static Hand hand(String... names) {
		Hand h = new Hand();
		for (Card c : cards(names)) h.putCard2Map(c);
		return h;
	}

	@Test
	public void capturesByEqualCardOrBySumUpToTenAndTheCoinCardsWeighMost() {
		// Equal number: the 13 takes only the other 13.
		assertEquals(Set.of("[s13]"), takes("h13", "s13", "d05", "c08"));
		// Seven takes c07 alone or s03 and d04 (3 + 4 = 7); h09 joins neither.
		assertEquals(Set.of("[c07]", "[s03, d04]"), takes("h07", "s03", "d04", "c07", "h09"));
		// Both sets sum to 10: 6 + 4 and 6 + 3 + 1.
		assertEquals(Set.of("[s06, d04]", "[s06, h03, h01]"), takes("h10", "s06", "d04", "h03", "h01"));
		assertTrue(takes("h12", "s06", "d06").isEmpty()); // no sum over 10
		assertTrue(takes("h05", "s06").isEmpty());
		assertTrue(takes("h05").isEmpty());
		// the 2 of clubs and the 10 of diamonds, played or taken, give the combination its priority
		LinkedList<Card> mine = cards("c02", "d10", "h05");
		// Priorities are written onto the cards of mine: playing c02 gives 1001, d10 gives 901, an
		// ordinary card 1.
		Utilities.getCombinations(mine, cards("s02", "s10", "s05"));
		assertEquals(1001, (int) mine.get(0).getPriority());
		assertEquals(901, (int) mine.get(1).getPriority());
		assertEquals(1, (int) mine.get(2).getPriority());
		// subList is a view on the same card objects, so h05 taking c02 with h03 (2 + 3 = 5) shows
		// up as priority 1002 on mine's third card.
		Utilities.getCombinations(mine.subList(2, 3), cards("c02", "h03"));
		assertEquals(1002, (int) mine.get(2).getPriority());
		LinkedList<Card> ten = cards("h10");
		Utilities.getCombinations(ten, cards("d10"));
		// Taking the 10 of diamonds weighs like playing it: 901.
		assertEquals(901, (int) ten.get(0).getPriority());
	}

	@Test
	public void computerCapturesFirstElseThrowsItsLowestCardKeepingTheCoinCards() {
		// s09 takes d09; h03 and h12 take nothing, so the capture wins.
		SelectionContainer s = hand("h03", "s09", "h12").getCardToThrow(table("d09", "s13"));
		assertEquals("s09", s.getCard().getCardImg());
		assertEquals("[d09]", s.getCombinationCards().toString());
		// the capture of the 2 of clubs comes before a capture found earlier
		s = hand("h05", "h02").getCardToThrow(table("s05", "c02"));
		assertEquals("h02", s.getCard().getCardImg());
		assertEquals("[c02]", s.getCombinationCards().toString());
		// No card captures s13, so the lowest ordinary card, s04, is thrown with no combination
		// while c02 and d10 are kept.
		s = hand("c02", "h09", "d10", "s04", "h07").getCardToThrow(table("s13"));
		assertEquals("s04", s.getCard().getCardImg());
		assertNull(s.getCombinationCards());
		// a single ordinary card left goes before the coin cards
		assertEquals("h05", hand("c02", "h05").getCardToThrow(table("s13")).getCard().getCardImg());
	}

	@Test
	public void deckDealsTheMiddleWithoutEqualNumbersAndGameParsesAndDealsCards() {
		Deck deck = new Deck();
		Set<String> all = new HashSet<>();
		for (Card c : deck.getCards()) all.add(c.getCardImg());
		// Fifty-two distinct names: a full deck with no duplicates.
		assertEquals(52, all.size());
		deck.getCards().clear();
		deck.getCards().addAll(cards("h05", "s05", "d07", "c01"));
		// A middle card must not share a number with the middle: h05 and s05 clash with c05, so
		// d07 is drawn.
		assertEquals("d07", deck.drawFromDeck4Center(cards("c05")).getCardImg());
		assertEquals("h05", deck.drawFromDeck4Center(cards("h01", "d05")).getCardImg()); // no other number left
		// With an empty middle nothing clashes, and s05 is the first card left.
		assertEquals("s05", deck.drawFromDeck4Center(new ArrayList<Card>()).getCardImg());

		Game game = new Game(1, "Me");
		assertTrue(game.getPlayers()[1].isHuman());
		// Spaces around the names are tolerated; the hand's keys come back in the order asserted,
		// not the input order.
		game.setPlayerCards(1, "[c02, s13,h05 ]");
		assertEquals("[s13, h05, c02]", game.getPlayers()[1].getHand().getCardsM().keySet().toString());
		game.prepareFirst4Cards("[h01, s02, d03, c04]");
		game.prepareFirst4Cards("[h09]"); // the pending ones stay
		assertEquals(Set.of("h01", "s02", "d03", "c04"), game.getFirst4Cards().keySet());

		Game deal = new Game(1, "Me");
		Set<String> dealt = new HashSet<>();
		for (int d = 0; d < 6; d++) {
			// Six rounds of two hands of four plus the first middle of four: 6 × 8 + 4 = 52,
			// emptying the deck.
			deal.distributeCards(d % 2);
			if (d == 0) { // the middle: 4 cards of 4 numbers
				Set<String> first = deal.getFirst4Cards().keySet();
				Set<Integer> numbers = new HashSet<>();
				// getCardNFromName reads the card's number from its name, so four numbers means no
				// pair in the middle.
				for (String c : first) numbers.add(Utilities.getCardNFromName(c));
				assertEquals(4, numbers.size());
				dealt.addAll(first);
			}
			for (Player p : deal.getPlayers()) {
				assertEquals(4, p.getHand().getHandCardsNumber());
				dealt.addAll(p.getHand().getCardsM().keySet());
			}
		}
		assertEquals(52, dealt.size());
		assertEquals(0, deal.getDeck().getTotalCards());
		deal.distributeCards(0); // a new deck for the next hand
		// A new deck of 52 less two hands of four: 52 − 8 = 44, with no middle dealt.
		assertEquals(44, deal.getDeck().getTotalCards());
	}

	@Test
	public void handPointsAndWinningThresholds() {
		// Nulls suffice here, since only the score fields and methods are used.
		GamePlay play = new SinglePlayerGamePlay(null, null);
		play.initNewHandScore();
		play.myClubsNumber = 7;
		play.myCardsGatheredNumber = 27;
		play.othersClubsNumber = 6;
		play.othersCardsGatheredNumber = 25;
		// Most clubs (7 to 6) and most cards (27 to 25) give this hand 3 points to 0.
		play.setHandFinalScore();
		PointsContainer mine = play.myHandsScore.get(0);
		assertEquals(3, (int) mine.getPoints());
		assertTrue(mine.isHasClubs() && mine.isHasCards());
		assertEquals(27, mine.getCardsNumber());
		assertEquals(0, (int) play.othersHandsScore.get(0).getPoints());
		play.initNewHandScore();
		play.myHandScore = play.othersHandScore = 0;
		play.myClubsNumber = 6;
		play.othersClubsNumber = 7;
		play.myCardsGatheredNumber = play.othersCardsGatheredNumber = 26;
		// Totals accumulate across hands: mine 3 + 1 = 4, the others' 0 + 2 = 2.
		play.setHandFinalScore();
		assertEquals(4, play.myTotScore);
		assertEquals(2, play.othersTotScore);
		assertEquals(2, (int) play.othersHandsScore.get(1).getPoints());

		// Each row is my total, the others' total and whether someone wins: single player needs
		// more than 20 and no tie, so 21-20 and 20-21 win while 20-20 and 11-10 do not.
		int[][] scores = {{51, 50, 1}, {50, 50, 0}, {41, 40, 1}, {40, 40, 0}, {31, 30, 1}, {30, 30, 0},
				{21, 20, 1}, {20, 21, 1}, {20, 20, 0}, {11, 10, 0}, {10, 11, 0}};
		for (int[] s : scores) {
			play.myTotScore = s[0];
			play.othersTotScore = s[1];
			assertEquals(s[0] + "-" + s[1], s[2] == 1, play.someoneWins());
		}
		play.isMultiPlayer = true;
		// The loop leaves 10-11, which wins once multiplayer is set.
		assertTrue(play.someoneWins());
	}
}
