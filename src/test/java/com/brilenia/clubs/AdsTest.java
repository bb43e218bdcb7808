/*
 * Robolectric tests of the ads driven through the menu: the banner gating the menu's start, the
 * interstitial before a game shown at most once in five minutes, rewarded videos crediting coins
 * from both shops against a local CoinsServer, and a no-ads purchase that suppresses every ad.
 * Each test builds fresh activities. setUp clears the Games and billing helpers, and tearDown
 * resets the no-ads flag.
 */
package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brilenia.clubs.coins.server.CoinsServer;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.internal.GamesService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The ads: the menu's banner, the interstitial between menu and game, the rewarded video's coins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Clearing both static helpers keeps sign-in and purchase state from leaking between
		// tests.
		GamesService.reset();
		IabHelper.resetForTest();
	}

	@After
	public void tearDown() {
		// Without this reset, every later test in the same run would see no ads at all.
		ActivityInappBillUtil.mNoAdsPurchased = false; // the no-ads test's flag, kept static by the app
	}

	/** Whether the game was opened (other started intents, e.g. the permission request, are passed over). */
	private static boolean gameStarted(ClubsMainActivity main) {
		// Each call takes intents off the started-activity queue, so a later call sees only
		// activities started since. A match returns early and leaves the rest of the queue in
		// place.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && SinglePlGameActivity.class.getName().equals(next.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bannerStartsTheMenuInterstitialBeforeTheGameAtMostOnceInFiveMinutes() {
		// setup() runs the whole lifecycle up to resume, and idling the looper then lets the
		// banner load and reveal the menu.
		ActivityController<ClubsMainActivity> menu = Robolectric.buildActivity(ClubsMainActivity.class).setup();
		ClubsMainActivity main = menu.get();
		ShadowLooper.idleMainLooper();
		// the banner's load starts the menu before the count runs out
		assertEquals(View.VISIBLE, main.findViewById(R.id.screen_main).getVisibility());

		main.findViewById(R.id.button_single_player).performClick();
		// The interstitial is showing and has not closed yet, so no game intent exists; this call
		// also drains the queue.
		assertFalse(gameStarted(main)); // the interstitial is showing
		ShadowLooper.idleMainLooper();
		assertTrue(gameStarted(main)); // it closed: the game opens

		// A restart before five minutes have passed shows no interstitial, so the one loaded
		// earlier is still unused and the next click opens the game directly.
		menu.pause().stop().restart().resume(); // back within five minutes: no interstitial
		assertTrue(main.mInterstitialAd.isLoaded());
		main.findViewById(R.id.button_single_player).performClick();
		assertTrue(gameStarted(main));

		// Moves the last opening back by 300000 ms (5 × 60 × 1000), so the next restart sees it as
		// at least five minutes old.
		main.interstitialOpenedAt.setTime(main.interstitialOpenedAt.getTime() - 5 * 60 * 1000);
		menu.pause().stop().restart().resume(); // back five minutes later: the interstitial, then the menu
		// The interstitial has just been shown on the restart, so it is no longer loaded.
		assertFalse(main.mInterstitialAd.isLoaded());
		ShadowLooper.idleMainLooper();
		// Closing the interstitial shown on return leaves the menu in place rather than starting a
		// game.
		assertFalse(gameStarted(main));
	}

	/** Clicks the free-coins entry (the last one) of the shop popup just opened: it is enabled. */
	private static void watchFreeCoinsOfTheShop() {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The last window view is the topmost one, here the shop popup just opened.
		ViewGroup items = windows.get(windows.size() - 1).findViewById(R.id.itemsList);
		View free = items.getChildAt(items.getChildCount() - 1);
		// The click is only meaningful if the entry is enabled, so that is checked first.
		assertTrue(free.isEnabled());
		free.performClick();
	}

	@Test
	public void rewardedVideoOfTheShopsAddsItsCoinsToTheBalanceInTheMenuAndInMultiplayer() throws Exception {
		String id = "player.one@gmail.com";
		// CoinsServer takes the key and then the iv, the reverse of the AESCryptingUtil
		// constructor.
		CoinsServer server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
		try {
			// The account is added before the activity is built, because the coins id is the
			// device's first Google account.
			shadowOf(AccountManager.get(app)).addAccount(new Account(id, "com.google"));
			ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
			TextView coins = main.findViewById(R.id.coins_amount_txt);
			// A first start on a known account yields the default 30 coins.
			CoinsTest.await(() -> "30".equals(coins.getText().toString()));
			main.findViewById(R.id.shoping_cart_icon).performClick();
			watchFreeCoinsOfTheShop();
			// The video's reward of 1 takes the shown balance from 30 to 31.
			CoinsTest.await(() -> "31".equals(coins.getText().toString()));
			// The same 31 reached the server, not only the screen.
			assertEquals(Integer.valueOf(31), server.coinsOf(id));

			// multiplayer: its coins shop, then the reward popup
			MultiplRealTimeActivity multipl = Robolectric.buildActivity(MultiplRealTimeActivity.class).setup().get();
			// Idles so the multiplayer screen can finish loading its balance before the shop
			// opens.
			ShadowLooper.idleMainLooper();
			multipl.openShopCart(null);
			ShadowLooper.idleMainLooper();
			watchFreeCoinsOfTheShop();
			ShadowLooper.idleMainLooper();
			// In multiplayer the reward is announced in a popup that includes the amount.
			assertEquals(app.getString(R.string.adRewardedMsg) + " 1 coins.",
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgText)).getText().toString());
			// 31 plus the second reward of 1 makes 32 on the server.
			CoinsTest.await(() -> Integer.valueOf(32).equals(server.coinsOf(id)));
			// a second video: the next one was loaded
			ShadowDialog.getLatestDialog().findViewById(R.id.ok_image).performClick();
			// The shop is closed so that opening it again builds a new popup.
			multipl.mBillUtil.closeCoinsShopMenu(); // the shop's close button
			multipl.openShopCart(null);
			ShadowLooper.idleMainLooper();
			watchFreeCoinsOfTheShop();
			// A third coin proves that a new video was loaded after the previous one closed.
			CoinsTest.await(() -> Integer.valueOf(33).equals(server.coinsOf(id)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noAdsBoughtNoAdAtAllYetTheMenuStartsAndTheGameOpens() {
		// The no-ads choice is stored before the activity is created, so it is already in place
		// when onCreate runs.
		app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.no_ads_key), "true").commit();
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.screen_main).getVisibility());
		main.findViewById(R.id.button_single_player).performClick();
		// With no interstitial to wait for, one click opens the game directly.
		assertTrue(gameStarted(main));
		// Neither ad class logged anything, so no banner or interstitial was even requested.
		assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}
}
