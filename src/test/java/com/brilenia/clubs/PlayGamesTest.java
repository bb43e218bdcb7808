/*
 * Robolectric tests of Google Play Games as the activities use it: the first-start sign-in popup
 * and later automatic connects, sign-out, the leaderboards popup, a single-player score submitted
 * on leaving, and an invitation accepted from the menu that reaches a multiplayer room. The Games
 * state is cleared in setUp, and a Google account is added only where a sign-in must succeed.
 * Shared helpers click dialog buttons and read views from an activity or a dialog.
 */
package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.brilenia.clubs.singlepl.SinglePlGameTest.captures;
import static com.brilenia.clubs.singlepl.SinglePlGameTest.views;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenia.clubs.coins.server.CoinsServer;
import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.internal.GamesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Google Play Games from the activities: sign-in and sign-out, the leaderboards, high scores and invitations. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private static final String NAME = "player.one@gmail.com";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Clearing the Games and billing helpers keeps players, scores and purchases from one test
		// out of the next.
		GamesService.reset();
		IabHelper.resetForTest();
	}

	private void addAccount() {
		// Without this account, connecting fails, as the second test shows.
		shadowOf(AccountManager.get(app)).addAccount(new Account(NAME, "com.google"));
	}

	private static int visibility(ClubsMainActivity main, int id) {
		return main.findViewById(id).getVisibility();
	}

	/**
	 * Asserts the latest dialog is showing before clicking, then idles so the work posted by the
	 * click runs.
	 */
	private static void clickInLatestDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartSignsInFromThePopupLaterStartsConnectByThemselvesSignOutShowsTheProfile() {
		addAccount();
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		// The sign-in popup appears only on a first start, so it is the latest dialog here.
		clickInLatestDialog(R.id.button_sign_in); // the sign-in popup of the first start
		assertTrue(main.getMGoogleApiClient().isConnected());
		assertEquals(View.GONE, visibility(main, R.id.button_sign_in_small));
		assertEquals(View.VISIBLE, visibility(main, R.id.button_sign_out_small));
		assertEquals(View.VISIBLE, visibility(main, R.id.leader_boards));
		assertEquals(View.VISIBLE, visibility(main, R.id.main_profile_info));
		assertEquals(NAME, ((TextView) main.findViewById(R.id.main_profile_id)).getText().toString());

		// the leaderboards popup opens each leaderboard
		ShadowActivity shadow = shadowOf(main);
		main.findViewById(R.id.leader_boards).performClick();
		clickInLatestDialog(R.id.button_leaderboard_snglpl);
		// Each board click queues a start for result, taken here together with its request code.
		ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
		assertEquals(Utilities.REQUEST_LEADERBOARD_SNGLPL, board.requestCode);
		// The board's id travels in the intent's leaderboard_id extra.
		assertEquals(app.getString(R.string.singleplayer_ranking_id), board.intent.getStringExtra("leaderboard_id"));
		main.findViewById(R.id.leader_boards).performClick();
		clickInLatestDialog(R.id.button_leaderboard_mltpl);
		board = shadow.getNextStartedActivityForResult();
		assertEquals(Utilities.REQUEST_LEADERBOARD_MLTPL, board.requestCode);
		assertEquals(app.getString(R.string.multiplayer_ranking_id), board.intent.getStringExtra("leaderboard_id"));

		// a later start connects by itself behind the wait screen, with no sign-in popup
		Dialog popup = ShadowDialog.getLatestDialog();
		// Built only up to create, so a check can be posted before the remaining lifecycle steps
		// run.
		ActivityController<ClubsMainActivity> starting = Robolectric.buildActivity(ClubsMainActivity.class).create();
		ClubsMainActivity later = starting.get();
		// The first start stored a positive popup time, so this start is not a first one.
		assertFalse(later.isFirstTimeSettings);
		// An array so that the lambda, which may only capture effectively final locals, can record
		// its result.
		boolean[] waitWhileConnecting = {false}; // looked at between onStart and the connection's answer
		// Runs on the first looper idle, after resume but before the connection's answer is
		// handled, so it sees the connecting state.
		new Handler(Looper.getMainLooper()).post(() -> waitWhileConnecting[0] = !later.getMGoogleApiClient().isConnected()
				&& visibility(later, R.id.screen_wait) == View.VISIBLE && visibility(later, R.id.leaderboards_icon) == View.GONE);
		// The remaining steps that setup() would run.
		starting.start().postCreate(null).resume().visible();
		ShadowLooper.idleMainLooper();
		assertTrue(waitWhileConnecting[0]);
		assertTrue(later.getMGoogleApiClient().isConnected());
		assertEquals(View.GONE, visibility(later, R.id.screen_wait));
		assertEquals(View.VISIBLE, visibility(later, R.id.screen_main));
		assertEquals(NAME, ((TextView) later.findViewById(R.id.main_profile_id)).getText().toString());
		// The latest dialog is still the first test's popup, so no new sign-in popup opened.
		assertEquals(popup, ShadowDialog.getLatestDialog());

		// the sign-out popup shows the profile and signs out
		later.findViewById(R.id.button_sign_out_small).performClick();
		// The sign-out popup shows the signed-in account name.
		assertEquals(NAME, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.profile_id)).getText().toString());
		clickInLatestDialog(R.id.button_sign_out);
		// After sign-out the client is disconnected and the small buttons swap back.
		assertFalse(later.getMGoogleApiClient().isConnected());
		assertEquals(View.VISIBLE, visibility(later, R.id.button_sign_in_small));
		assertEquals(View.GONE, visibility(later, R.id.button_sign_out_small));
	}

	@Test
	public void noGoogleAccountConnectFailsAndTheSignInButtonShows() {
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		// With no account, the sign-in button leads to a failed connect.
		clickInLatestDialog(R.id.button_sign_in);
		assertFalse(main.getMGoogleApiClient().isConnected());
		// resolveConnectionFailure found no resolution and showed its fallback message.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog(); // resolveConnectionFailure: no resolution, its error
		assertTrue(error.isShowing());
		assertEquals(app.getString(R.string.signin_other_error), shadowOf(error).getMessage().toString());
		// After the failed connect the small sign-in button stays visible and the sign-out button
		// stays hidden.
		assertEquals(View.VISIBLE, visibility(main, R.id.button_sign_in_small));
		assertEquals(View.GONE, visibility(main, R.id.button_sign_out_small));
	}

	/** The single-player game the signed-in menu opens. */
	private Intent singlePlayerOfTheMenu(ClubsMainActivity main) {
		main.findViewById(R.id.button_single_player).performClick();
		// One idle lets the interstitial open and close, so the game is started.
		ShadowLooper.idleMainLooper(); // the interstitial opens and closes
		// Skips other started intents and returns the first single-player game, failing if none
		// was started.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && SinglePlGameActivity.class.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError("no game opened");
	}

	@Test
	public void aScoreSubmittedOnLeavingIsTheHighScoreOfAnotherPlayersGame() {
		addAccount();
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		clickInLatestDialog(R.id.button_sign_in);
		Intent intent = singlePlayerOfTheMenu(main);
		// Y because the menu's client was connected when the game started.
		assertEquals(Utilities.Y_FLAG, intent.getStringExtra(Utilities.GAME_CLIENT_CONNECTED_FLAG));
		SinglePlGameActivity game = Robolectric.buildActivity(SinglePlGameActivity.class, intent).setup().get();
		// Three seconds of virtual time let the deal finish and, if the computer starts, its first
		// throw.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // dealt; the computer has thrown if it starts
		assertTrue(game.getMGoogleApiClient().isConnected());
		// "0" is shown while the leaderboard has no score yet.
		assertEquals("0", text(game, R.id.highScoreInSPl)); // an empty leaderboard

		// one throw of mine scores its time bonus
		ViewGroup bottom = game.findViewById(R.id.bottomCardsLayout), center = game.findViewById(R.id.centerCardsLayout);
		View throwBtn = game.findViewById(R.id.throwBtn);
		// At most ten tries, stopping as soon as the player's own score is non-zero.
		for (int i = 0; i < 10 && "0".equals(text(game, R.id.yourScoreInPointsTb)); i++) {
			View card = bottom.getChildAt(0); // one that takes at most one way, if any
			// Prefers a card with fewer than two capture options, and the last such card wins;
			// otherwise the first card is used.
			for (ImageView c : views(bottom)) if (captures(c, center).size() < 2) card = c;
			LinkedList<CanThrowContainer> caps = captures(card, center);
			card.performClick();
			// With several options, the center cards of one combination are clicked to choose it.
			if (caps.size() > 1) { // pick the middle cards of one combination
				for (Card c : caps.getLast().getAllCombinations().values().iterator().next()) {
					for (View v : views(center)) if (c.getCardImg().equals(v.getTag())) v.performClick();
				}
			}
			game.throwCard(throwBtn);
			// One virtual second for the computer's reply, if it is its turn.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // or the computer's turn, if it starts
		}
		long score = Long.parseLong(text(game, R.id.yourScoreInPointsTb));
		assertTrue(score > 0);

		// leaving submits it
		game.onBackPressed();
		// Confirming the leave dialog is what submits the score.
		clickInLatestDialog(R.id.ok_image);
		String board = app.getString(R.string.singleplayer_ranking_id);
		// The submitted score is stored as this player's best on the single-player board.
		assertEquals(Long.valueOf(score), GamesService.getBestScore(board, Games.Players.getCurrentPlayerId(game.getMGoogleApiClient())));

		// another player's game shows it as the high score
		SinglePlGameActivity other = Robolectric.buildActivity(SinglePlGameActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The second game runs as a different player, so the high score it shows comes from the
		// first player.
		assertNotEquals(Games.Players.getCurrentPlayerId(game.getMGoogleApiClient()), Games.Players.getCurrentPlayerId(other.getMGoogleApiClient()));
		assertEquals("" + score, text(other, R.id.highScoreInSPl));
		assertEquals("" + score, text(other, R.id.highScoreInPointsTb));
	}

	@Test
	public void anInvitationToTheMenusPlayerAcceptedFromItsPopupReachesTheRoom() throws Exception {
		// The inviter needs a known balance of at least three coins, so the coins server must be
		// up.
		CoinsServer server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
		try {
			addAccount();
			ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
			clickInLatestDialog(R.id.button_sign_in);
			// The invitation is addressed to the menu's signed-in player.
			String invitee = Games.Players.getCurrentPlayerId(main.getMGoogleApiClient());

			// another player invites the menu's player from his multiplayer screen
			MultiplRealTimeActivity inviter = invite(invitee);
			Dialog popup = ShadowDialog.getLatestDialog();
			// The popup shows the account name followed by the inviting text.
			assertEquals(NAME + " " + app.getString(R.string.is_inviting_you), text(popup, R.id.msgText));

			// accept: the multiplayer screen opens with the invitation and joins the room once connected
			clickInLatestDialog(R.id.ok_image);
			// Accepting starts the multiplayer screen with the invitation.
			Intent accepted = shadowOf(main).getNextStartedActivity();
			assertEquals(MultiplRealTimeActivity.class.getName(), accepted.getComponent().getClassName());
			// The comingFrom extra tells the multiplayer screen it was opened from an outside
			// invitation.
			assertEquals("inviteFromExt", accepted.getStringExtra("comingFrom"));
			MultiplRealTimeActivity joiner = Robolectric.buildActivity(MultiplRealTimeActivity.class, accepted).setup().get();
			// The joiner reaches the game screen once it has connected and joined the room.
			CoinsTest.await(() -> joiner.findViewById(R.id.screen_game).getVisibility() == View.VISIBLE);
			// The inviter has reached its game screen as well.
			assertEquals(View.VISIBLE, inviter.findViewById(R.id.screen_game).getVisibility());

			// the menu left, a later invitation shows no popup on it
			main.finish();
			// Sent after the menu has finished.
			invite(invitee);
			// No new dialog appeared on the finished menu.
			assertEquals(popup, ShadowDialog.getLatestDialog());
		} finally {
			server.stop();
		}
	}

	/** Another player, on his multiplayer screen, invites this one. */
	private static MultiplRealTimeActivity invite(String invitee) throws Exception {
		// A new multiplayer screen that plays the inviting player.
		MultiplRealTimeActivity inviter = Robolectric.buildActivity(MultiplRealTimeActivity.class).setup().get();
		// Waits for a known balance of at least three coins, which multiplayer requires.
		CoinsTest.await(() -> inviter.mBillUtil.getMCoins() >= 3);
		inviter.findViewById(R.id.button_invite_players).performClick();
		// Answers the player picker started by the invite button with RESULT_OK and a list holding
		// only the invitee.
		shadowOf(inviter).receiveResult(shadowOf(inviter).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList(invitee))));
		// Idles so the result is handled and the invitation goes out.
		ShadowLooper.idleMainLooper();
		return inviter;
	}

	private static String text(Object a, int id) {
		// Looks the view up in a Dialog or an Activity, whichever it is given, and returns its
		// text.
		return ((TextView) (a instanceof Dialog ? ((Dialog) a).findViewById(id) : ((Activity) a).findViewById(id))).getText().toString();
	}
}
