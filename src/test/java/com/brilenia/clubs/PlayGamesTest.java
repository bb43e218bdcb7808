package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.internal.GamesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Google Play Games from the activities: sign-in and sign-out, the leaderboards, high scores and invitations. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private static final String NAME = "player.one@gmail.com";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		GamesService.reset();
		IabHelper.resetForTest();
	}

	private void addAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account(NAME, "com.google"));
	}

	private static int visibility(ClubsMainActivity main, int id) {
		return main.findViewById(id).getVisibility();
	}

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
		ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
		assertEquals(Utilities.REQUEST_LEADERBOARD_SNGLPL, board.requestCode);
		assertEquals(app.getString(R.string.singleplayer_ranking_id), board.intent.getStringExtra("leaderboard_id"));
		main.findViewById(R.id.leader_boards).performClick();
		clickInLatestDialog(R.id.button_leaderboard_mltpl);
		board = shadow.getNextStartedActivityForResult();
		assertEquals(Utilities.REQUEST_LEADERBOARD_MLTPL, board.requestCode);
		assertEquals(app.getString(R.string.multiplayer_ranking_id), board.intent.getStringExtra("leaderboard_id"));

		// a later start connects by itself behind the wait screen, with no sign-in popup
		Dialog popup = ShadowDialog.getLatestDialog();
		ClubsMainActivity later = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		assertFalse(later.isFirstTimeSettings);
		ShadowLooper.idleMainLooper();
		assertTrue(later.getMGoogleApiClient().isConnected());
		assertEquals(View.VISIBLE, visibility(later, R.id.screen_main));
		assertEquals(NAME, ((TextView) later.findViewById(R.id.main_profile_id)).getText().toString());
		assertEquals(popup, ShadowDialog.getLatestDialog());

		// the sign-out popup shows the profile and signs out
		later.findViewById(R.id.button_sign_out_small).performClick();
		assertEquals(NAME, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.profile_id)).getText().toString());
		clickInLatestDialog(R.id.button_sign_out);
		assertFalse(later.getMGoogleApiClient().isConnected());
		assertEquals(View.VISIBLE, visibility(later, R.id.button_sign_in_small));
		assertEquals(View.GONE, visibility(later, R.id.button_sign_out_small));
	}

	@Test
	public void noGoogleAccountConnectFailsAndTheSignInButtonShows() {
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		Dialog popup = ShadowDialog.getLatestDialog();
		clickInLatestDialog(R.id.button_sign_in);
		assertFalse(main.getMGoogleApiClient().isConnected());
		Dialog error = ShadowDialog.getLatestDialog(); // resolveConnectionFailure has no resolution: its error
		assertNotSame(popup, error);
		assertTrue(error.isShowing());
		assertEquals(View.VISIBLE, visibility(main, R.id.button_sign_in_small));
		assertEquals(View.GONE, visibility(main, R.id.button_sign_out_small));
	}
}
