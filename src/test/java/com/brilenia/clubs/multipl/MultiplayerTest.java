package com.brilenia.clubs.multipl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenia.clubs.CoinsTest;
import com.brilenia.clubs.R;
import com.brilenia.clubs.coins.server.CoinsServer;
import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.internal.GamesService;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.brilenia.clubs.singlepl.SinglePlGameTest.captures;
import static com.brilenia.clubs.singlepl.SinglePlGameTest.views;

/** Real-time multiplayer: two players, each its own MultiplRealTimeActivity and Play Games client, on one device. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	private static final String ID = "player.one@gmail.com";
	private final Context app = RuntimeEnvironment.getApplication();
	private CoinsServer server;
	private MultiplRealTimeActivity a, b;

	@Before
	public void setUp() throws Exception {
		// Frames every 100 ms of looper time: ten frames per idled second.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		// Static Play Games and billing state is cleared, so rooms and purchases from one test do
		// not reach the next.
		GamesService.reset();
		IabHelper.resetForTest();
		// Stopped in tearDown, so each test can start a server on the same port.
		server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ID, "com.google"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String text(Activity x, int id) {
		return ((TextView) x.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity x, int id) {
		return x.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static TreeSet<String> tags(Activity x, int id) {
		TreeSet<String> r = new TreeSet<>();
		// A sorted set ignores card order, so two tables compare by the cards they hold.
		for (View v : views(x.findViewById(id))) r.add(String.valueOf(v.getTag()));
		return r;
	}

	/** Signed in on the main screen with the profile and the coins of the coins server. */
	private MultiplRealTimeActivity signedIn() throws Exception {
		MultiplRealTimeActivity m = Robolectric.buildActivity(MultiplRealTimeActivity.class).setup().get();
		// Both the server balance of 30 and the main screen are required before the test goes on.
		CoinsTest.await(() -> "30".equals(text(m, R.id.coins_amount_txt)) && shows(m, R.id.screen_main));
		assertEquals(ID, text(m, R.id.mlpl_profile_id));
		return m;
	}

	/** Both tap quick game; the waiting room answers RESULT_OK once the room is connected. */
	private void quickGame() throws Exception {
		a = signedIn();
		b = signedIn();
		a.findViewById(R.id.button_quick_game).performClick();
		b.findViewById(R.id.button_quick_game).performClick();
		// Both quick games must be matched before either shows the game screen.
		ShadowLooper.idleMainLooper();
		for (MultiplRealTimeActivity x : new MultiplRealTimeActivity[] {a, b}) {
			assertEquals(View.VISIBLE, x.findViewById(R.id.screen_game).getVisibility());
		}
	}

	private static void waitingRoomOk(MultiplRealTimeActivity x) {
		// Answers the waiting room started for result with RESULT_OK.
		shadowOf(x).receiveResult(shadowOf(x).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	/** Paired, both waiting rooms answered, the first hand dealt. */
	private void started() throws Exception {
		quickGame();
		waitingRoomOk(a);
		waitingRoomOk(b);
		// 5 seconds lets the initiator deal.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		dealtTheSame();
	}

	/** The other player sends these bytes to x, as its own game would. */
	private void send(MultiplRealTimeActivity from, MultiplRealTimeActivity x, String message) {
		// The callback is ignored. Only delivery to x matters.
		Games.RealTimeMultiplayer.sendReliableMessage(from.getMGoogleApiClient(), (status, token, to) -> { }, message.getBytes(), from.mRoomId, x.mMyId);
	}

	/** The texts of the message popups showing. */
	private static List<String> popups() {
		List<String> r = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			ViewGroup list = d.findViewById(R.id.msgListView);
			// A popup has either a single message text or a list whose first row is taken.
			if (d.isShowing() && d.findViewById(R.id.msgText) != null) r.add(((TextView) d.findViewById(R.id.msgText)).getText().toString());
			if (d.isShowing() && list != null && list.getChildCount() > 0) r.add(((TextView) list.getChildAt(0)).getText().toString());
		}
		return r;
	}

	/** The player whose turn it is (its chronometer runs at the bottom), or null. */
	private MultiplRealTimeActivity active() {
		// Null between turns, while neither bottom chronometer shows.
		for (MultiplRealTimeActivity x : new MultiplRealTimeActivity[] {a, b}) if (shows(x, R.id.chronometerFrame_1)) return x;
		return null;
	}

	/** The player who deals: the lowest participant id. */
	private MultiplRealTimeActivity initiator() {
		// String comparison of the participant ids.
		return a.mMyId.compareTo(b.mMyId) < 0 ? a : b;
	}

	/** The active player's move through its own taps: a card that takes if any, its middle cards if it must choose. */
	private void play(MultiplRealTimeActivity x) {
		ViewGroup center = x.findViewById(R.id.centerCardsLayout), bottom = x.findViewById(R.id.bottomCardsLayout);
		View card = bottom.getChildAt(0);
		// The last capturing card in the row is played, or the first card if none captures.
		for (View c : views(bottom)) if (!captures(c, center).isEmpty()) card = c;
		LinkedList<CanThrowContainer> caps = captures(card, center);
		card.performClick();
		Dialog balloon = ShadowDialog.getLatestDialog();
		// The balloon shows when the card has more than one capture. Its middle cards are then
		// tapped one by one.
		if (balloon != null && balloon.isShowing()) {
			List<Card> set = caps.getLast().getAllCombinations().values().iterator().next();
			for (Card c : set) for (View v : views(center)) if (c.getCardImg().equals(v.getTag())) v.performClick();
		}
		assertTrue(shows(x, R.id.throwBtn));
		// The button reads "get" for a capture and "throw" otherwise.
		assertEquals(x.getString(caps.isEmpty() ? R.string.btn_throw_text : R.string.btn_get_text), text(x, R.id.throwBtn));
		x.throwCard(x.findViewById(R.id.throwBtn));
	}

	/** A fresh deal: four cards each and four in the middle, the same on both tables, the starter's deck on both. */
	private void dealtTheSame() {
		for (MultiplRealTimeActivity x : new MultiplRealTimeActivity[] {a, b}) {
			assertEquals("444", "" + ((ViewGroup) x.findViewById(R.id.topCardsLayout)).getChildCount()
					+ ((ViewGroup) x.findViewById(R.id.bottomCardsLayout)).getChildCount() + ((ViewGroup) x.findViewById(R.id.centerCardsLayout)).getChildCount());
			// Exactly one deck shows on each table.
			assertNotEquals(shows(x, R.id.topDeckLayout), shows(x, R.id.bottomDeckLayout));
		}
		// The starter's deck is on top for one player and at the bottom for the other.
		assertEquals(shows(a, R.id.topDeckLayout), shows(b, R.id.bottomDeckLayout));
		assertEquals(tags(a, R.id.centerCardsLayout), tags(b, R.id.centerCardsLayout));
		assertEquals(tags(a, R.id.bottomCardsLayout), tags(b, R.id.topCardsLayout));
		assertEquals(tags(b, R.id.bottomCardsLayout), tags(a, R.id.topCardsLayout));
	}

	private static int num(Activity x, int id) {
		return Integer.parseInt(text(x, id));
	}

	@Test
	public void twoPlayersPlayAWholeGameHandByHandThenANewGame() throws Exception {
		started();
		// Each player has staked one coin: 30 − 1 = 29.
		assertEquals(29, a.mBillUtil.getMCoins()); // each stakes a coin a hand
		assertEquals(29, b.mBillUtil.getMCoins());
		int hands = 0;
		while (true) {
			int turns = 0;
			// At most 400 steps, so a hand that never ends fails instead of hanging.
			for (int step = 0; !(shows(a, R.id.points_screen) && shows(b, R.id.points_screen)) && step < 400; step++) {
				MultiplRealTimeActivity x = active();
				if (x != null && ((ViewGroup) x.findViewById(R.id.bottomCardsLayout)).getChildCount() > 0) {
					play(x);
					turns++;
				}
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			}
			// the hand is over: 48 turns, the same points screen on both sides
			hands++;
			// 2 players × 6 deals × 4 cards = 48 turns a hand.
			assertEquals(48, turns);
			assertEquals(52, num(a, R.id.cardsCountTop) + num(a, R.id.cardsCountBottom));
			assertEquals(13, num(a, R.id.clubsCountTop) + num(a, R.id.clubsCountBottom));
			assertEquals(text(a, R.id.cardsCountBottom), text(b, R.id.cardsCountTop));
			assertEquals(text(a, R.id.clubsCountBottom), text(b, R.id.clubsCountTop));
			assertEquals(text(a, R.id.myTotalPoints), text(b, R.id.otherTotalPoints));
			assertEquals(text(b, R.id.myTotalPoints), text(a, R.id.otherTotalPoints));
			assertEquals(hands, ((ViewGroup) a.findViewById(R.id.myPoints)).getChildCount());
			// Each hand gives out 5 points between the two players.
			assertEquals(5 * hands, num(a, R.id.myTotalPoints) + num(a, R.id.otherTotalPoints));
			assertEquals(shows(a, R.id.gameOverLabel), shows(b, R.id.gameOverLabel));
			if (shows(a, R.id.gameOverLabel)) break;
			// the count to the next hand: the initiator deals it (H), the starter changes
			boolean aStarted = shows(a, R.id.topDeckLayout);
			// 15 seconds covers the ten-second count to the next hand.
			ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
			assertFalse(shows(a, R.id.points_screen) || shows(b, R.id.points_screen));
			dealtTheSame();
			assertNotEquals(aStarted, shows(a, R.id.topDeckLayout));
		}
		// game over at 11: the winner's stakes come back; both ask for a new game (L), the initiator deals it (G)
		MultiplRealTimeActivity winner = num(a, R.id.myTotalPoints) > num(b, R.id.myTotalPoints) ? a : b, loser = winner == a ? b : a;
		assertTrue(num(winner, R.id.myTotalPoints) >= 11);
		assertEquals(a.getString(R.string.you_are_the_winner), text(winner, R.id.winOrLoseMsg));
		assertEquals(a.getString(R.string.you_are_the_looser), text(loser, R.id.winOrLoseMsg));
		// The winner's stakes come back, giving 30 again. The loser keeps 30 minus one coin per
		// hand.
		assertEquals(30, winner.mBillUtil.getMCoins());
		assertEquals(30 - hands, loser.mBillUtil.getMCoins());
		// the winner's score and the regular-player step reach Play Games
		String winnerId = Games.Players.getCurrentPlayerId(winner.getMGoogleApiClient());
		assertNotNull(GamesService.getBestScore(a.getString(R.string.multiplayer_ranking_id), winnerId));
		assertTrue(GamesService.getAchievementSteps(winnerId, a.getString(R.string.achievement_regular_player)) > 0);
		// 12 seconds until the new-game request shows on both.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS); // the count to the new-game request
		MultiplRealTimeActivity init = initiator(), other = init == a ? b : a;
		// The other player answers first and the initiator last. The initiator's OK is what deals.
		for (MultiplRealTimeActivity x : new MultiplRealTimeActivity[] {other, init}) {
			assertTrue(x.gamePlay.startNewGameRequestDialog.isShowing());
			x.gamePlay.startNewGameRequestDialog.findViewById(R.id.ok_image).performClick();
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		dealtTheSame();
		for (MultiplRealTimeActivity x : new MultiplRealTimeActivity[] {a, b}) {
			assertFalse(shows(x, R.id.points_screen));
			assertEquals("00", text(x, R.id.cardsCountBottom));
		}
		// the initiator's OK, the last, spent both consents: at the next game over the other's OK alone (L) starts nothing
		assertTrue(init.gamePlay.playersReadyForNewGame.isEmpty());
		// The new game staked one more coin from each.
		assertEquals(29, winner.mBillUtil.getMCoins());
		assertEquals(29 - hands, loser.mBillUtil.getMCoins());
		loser.mBillUtil.restoreWinnerCoins(); // it wins the new game: only that game's stake comes back
		assertEquals(30 - hands, loser.mBillUtil.getMCoins());
	}

	@Test
	public void messageRules() throws Exception {
		// F/R: the waiting room of the other player alone starts nothing; the initiator's asks (F), the answer (R) deals (I)
		quickGame();
		waitingRoomOk(b);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.centerCardsLayout)).getChildCount() + ((ViewGroup) b.findViewById(R.id.centerCardsLayout)).getChildCount());
		waitingRoomOk(a);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		dealtTheSame();

		// malformed messages change nothing
		MultiplRealTimeActivity x = active(), y = x == a ? b : a;
		TreeSet<String> top = tags(y, R.id.topCardsLayout), center = tags(y, R.id.centerCardsLayout), bottom = tags(y, R.id.bottomCardsLayout);
		// Each message is empty, of an unknown type, too short, has a bad number or field, or
		// lacks its ending.
		for (String bad : new String[] {"", "Z|1", "T", "T|x|p|C|c01!FINISH", "T|5|p|C|c01!FINISH", "T|0|p|C|c01", "I|0|p",
				"I|0|p|C|[c01]|[c02]|x", "H|9|p|C|[c01]|[c02]|0", "N|0|p|C", "N|7|p|C|[c01]", "L", "L|3"}) {
			send(x, y, bad);
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(top, tags(y, R.id.topCardsLayout));
		assertEquals(center, tags(y, R.id.centerCardsLayout));
		assertEquals(bottom, tags(y, R.id.bottomCardsLayout));
		// A malformed L must not count as a new-game consent.
		assertTrue(y.gamePlay.playersReadyForNewGame.isEmpty());

		// a move (T) is replayed on the other table once its turn there has shown it; made in its last seconds, its time is not out there
		ShadowLooper.idleMainLooper(Math.min(num(x, R.id.chronometerText_1), num(y, R.id.chronometerText_0)) - 2, TimeUnit.SECONDS);
		// Cleared, so popups() sees only dialogs opened from here on.
		ShadowDialog.reset();
		play(x);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One second later the other table still shows four cards on top: the move is replayed
		// later.
		assertEquals(4, ((ViewGroup) y.findViewById(R.id.topCardsLayout)).getChildCount());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(tags(x, R.id.bottomCardsLayout), tags(y, R.id.topCardsLayout));
		assertEquals(tags(x, R.id.centerCardsLayout), tags(y, R.id.centerCardsLayout));
		assertEquals(text(x, R.id.cardsCountBottom), text(y, R.id.cardsCountTop));
		assertSame(y, active());
		// No time-out message showed on either table.
		assertEquals(new ArrayList<String>(), popups());
	}

	@Test
	public void aPlayerWhoLeavesIsShownToTheOtherWhoseGameEnds() throws Exception {
		started();
		ShadowDialog.reset();
		// quitGame takes a View; null stands for no button.
		a.quitGame(null);
		ShadowLooper.idleMainLooper();
		// Both players use the same account, so the name in the message is ID.
		assertTrue(popups().contains(ID + " " + app.getString(R.string.playerLeftRoomMsg)));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(b.isFinishing()); // back to a fresh multiplayer screen
		assertEquals(MultiplRealTimeActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theInitiatorWhoLeavesDuringTheCountToTheNextHandDealsNoHand() throws Exception {
		started();
		MultiplRealTimeActivity init = initiator();
		// One hand deals 5 points, short of 11, so the count to the next hand follows.
		for (int step = 0; !shows(init, R.id.points_screen) && step < 400; step++) { // one hand: 5 points, no game over
			MultiplRealTimeActivity x = active();
			if (x != null && ((ViewGroup) x.findViewById(R.id.bottomCardsLayout)).getChildCount() > 0) play(x);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		init.quitGame(null);
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // past the count's ten seconds
		assertTrue(init.isFinishing());
		// Only the first hand's coin was staked: 30 − 1 = 29.
		assertEquals(29, init.mBillUtil.getMCoins()); // no hand dealt nor staked in the room it left
	}

	@Test
	public void aTurnOverFortySecondsEndsTheGameWithTheTimeMessage() throws Exception {
		started();
		MultiplRealTimeActivity x = active(), y = x == a ? b : a;
		ShadowDialog.reset();
		// the turn's 40 seconds count down on both tables
		int left = Math.min(num(x, R.id.chronometerText_1), num(y, R.id.chronometerText_0));
		// Over 30 seconds left, and the two tables within a second of each other.
		assertTrue(left > 30 && Math.abs(num(x, R.id.chronometerText_1) - num(y, R.id.chronometerText_0)) <= 1);
		// A second before the end no message has shown yet. Three more seconds pass the 40.
		ShadowLooper.idleMainLooper(left - 1, TimeUnit.SECONDS);
		assertEquals(new ArrayList<String>(), popups());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		List<String> shown = popups();
		assertTrue(shown.contains(app.getString(R.string.your_maximum_time_exceeded_msg)));
		assertTrue(shown.contains(app.getString(R.string.other_maximum_time_exceeded_msg)));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(x.isFinishing() && y.isFinishing());
	}

	@Test
	public void anInviteeDeclinesThePopupThenAcceptsFromTheInbox() throws Exception {
		a = signedIn();
		b = signedIn();
		b.onActivityResult(10001, Activity.RESULT_OK, new Intent()); // a coins purchase's result (its RC_REQUEST) is not the inbox's
		String bPlayer = Games.Players.getCurrentPlayerId(b.getMGoogleApiClient());
		// The first invitation is declined from the popup. The second is accepted through the
		// inbox.
		for (int round = 0; round < 2; round++) {
			a.findViewById(R.id.button_invite_players).performClick(); // the select-players screen answers with b
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Collections.singletonList(bPlayer))));
			ShadowLooper.idleMainLooper();
			assertTrue(shows(b, R.id.invitation_popup));
			assertEquals(ID + " " + app.getString(R.string.is_inviting_you), text(b, R.id.incoming_invitation_text));
			if (round == 0) {
				b.findViewById(R.id.button_decline_popup_invitation).performClick();
				ShadowLooper.idleMainLooper();
				assertFalse(shows(b, R.id.invitation_popup));
				// Declining removes the invitation from the pending list.
				assertTrue(GamesService.getPendingInvitations(bPlayer).isEmpty());
				// Takes a's waiting-room request, so the next round gets the select-players screen
				// instead.
				shadowOf(a).getNextStartedActivityForResult(); // a's waiting room of the declined room
			}
		}
		b.findViewById(R.id.button_see_invitations).performClick();
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(Multiplayer.EXTRA_INVITATION, GamesService.getPendingInvitations(bPlayer).get(0)));
		ShadowLooper.idleMainLooper();
		assertTrue(shows(a, R.id.screen_game) && shows(b, R.id.screen_game));
		waitingRoomOk(b);
		waitingRoomOk(a);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		dealtTheSame();
	}

	@Test
	public void anInvitationFromTheMenuStaleShowsTheErrorUnlessLeftWithTooFewCoinsTheMainScreen() throws Exception {
		// a stale invitation: the game error, which starts the screen again 4 s later, unless the player left it
		Intent invited = new Intent(app, MultiplRealTimeActivity.class).putExtra("comingFrom", "inviteFromExt").putExtra("inviteId", "inv_0");
		// A copy is passed because the activity removes the extras. invited keeps them for b
		// below.
		a = Robolectric.buildActivity(MultiplRealTimeActivity.class, new Intent(invited)).setup().get(); // it takes the extras out
		CoinsTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.game_problem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		a.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_image).performClick();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
		// The player left during the error, so the screen does not start again.
		assertNull(shadowOf(a).getNextStartedActivity());

		// fewer than 3 coins: the coins shop over the main screen, not an endless wait
		a.mBillUtil.removeCoinsAmount(28);
		CoinsTest.await(() -> Integer.valueOf(2).equals(server.coinsOf(ID)));
		b = Robolectric.buildActivity(MultiplRealTimeActivity.class, invited).setup().get();
		CoinsTest.await(() -> "2".equals(text(b, R.id.coins_amount_txt)));
		assertTrue(shows(b, R.id.screen_main));
		assertFalse(shows(b, R.id.screen_wait));
	}
}
