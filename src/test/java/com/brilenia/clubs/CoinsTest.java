/*
 * Robolectric tests of the coins balance that ClubsMainActivity loads through mBillUtil from a
 * local CoinsServer: the first-start default of 30, coins gained offline kept encrypted and
 * uploaded later, a failed load retried when the menu returns, and the three-coin rule for
 * multiplayer. await polls the main looper while background requests finish, and startWith30
 * prepares the common starting point. Each test gets its own server, started in setUp and stopped
 * in tearDown.
 */
package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.brilenia.clubs.coins.server.CoinsServer;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.brilenia.clubs.util.crypt.AESCryptingUtil;
import com.google.android.gms.games.internal.GamesService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The coins balance of the main menu against the coins server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

	private static final String ID = "player.one@gmail.com";
	/**
	 * Reassigned by the retry test after a restart, so tearDown always stops the server that is
	 * running.
	 */
	private CoinsServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		GamesService.reset();
		IabHelper.resetForTest();
		// The key comes before the iv here, the reverse of AESCryptingUtil's order.
		server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Idles the main looper until the condition holds (the coins requests run on AsyncTask threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of a looper idle plus a 10 ms sleep, about ten seconds, so background
		// results posted to the main thread get delivered.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Asserts once more at the end, so a condition still false after the last round fails the
		// test instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	/** A first start of the menu with a Google account on the device: its balance shows 30. */
	private ActivityController<ClubsMainActivity> startWith30() throws InterruptedException {
		// The account must exist before the activity is built, since it provides the coins id.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ID, "com.google"));
		ActivityController<ClubsMainActivity> menu = Robolectric.buildActivity(ClubsMainActivity.class).setup();
		await(() -> "30".equals(text(menu.get(), R.id.coins_amount_txt)));
		return menu;
	}

	private static String text(ClubsMainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartGivesTheDefaultCoinsStoresThemAndShowsThem() throws Exception {
		ClubsMainActivity main = startWith30().get();
		// Online, the label above the amount shows the plain coins text.
		assertEquals(app.getString(R.string.coins_lbl), text(main, R.id.coins_kind_txt));
		assertEquals(Integer.valueOf(30), server.coinsOf(ID));
		// The server records that the first-start coins were given, so they are not given again.
		assertTrue(server.firstCoinsDone(ID));
	}

	@Test
	public void coinsGainedOfflineAreKeptAndUploadedWithTheNextLoadOnline() throws Exception {
		ActivityController<ClubsMainActivity> menu = startWith30();
		ClubsMainActivity main = menu.get();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so the test can go back online later.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu.pause().stop().restart().resume(); // back from a game, offline
		// An offline reload swaps the label for the no-internet message.
		assertEquals(app.getString(R.string.my_coins_no_internet_msg), text(main, R.id.coins_kind_txt));

		// The view argument is unused, so null works; the reward goes through onRewarded to
		// addToCoins.
		main.showRewardedAd(null); // its reward goes to addToCoins
		ShadowLooper.idleMainLooper();
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean(app.getString(R.string.prod_coins_not_uploaded_key), false));
		String kept = prefs.getString(app.getString(R.string.prod_coins_amount_key), null);
		// The kept amount is encrypted hex and decrypts to "1": the offline gain alone, not the
		// whole balance. The iv comes first here, unlike CoinsServer.
		assertEquals("1", new String(new AESCryptingUtil(app.getString(R.string.aes_crypt_iv), app.getString(R.string.aes_crypt_key)).decrypt(kept), "UTF-8"));
		// Nothing reached the server while offline.
		assertEquals(Integer.valueOf(30), server.coinsOf(ID));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		menu.pause().stop().restart().resume();
		// Coming back online and restarting uploads the kept coin, so 30 + 1 = 31.
		await(() -> "31".equals(text(main, R.id.coins_amount_txt)));
		assertEquals(Integer.valueOf(31), server.coinsOf(ID));
		// The default of true means a missing key would also fail this check, so the flag must
		// really be stored as false.
		assertFalse(prefs.getBoolean(app.getString(R.string.prod_coins_not_uploaded_key), true));

		// online again before the screen loads its balance: the reward waits for that load, the balance is not overwritten
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// This restart runs offline, so the screen has no loaded balance yet.
		menu.pause().stop().restart().resume();
		shadowOf(connectivity).setActiveNetworkInfo(online);
		main.showRewardedAd(null);
		menu.pause().stop().restart().resume();
		// The reward waited for the next load and was added to it, 31 + 1 = 32, instead of being
		// overwritten by the loaded 31.
		await(() -> "32".equals(text(main, R.id.coins_amount_txt)));
		assertEquals(Integer.valueOf(32), server.coinsOf(ID));
	}

	@Test
	public void aLoadThatGetsNoAnswerIsMadeAgainWhenTheMenuComesBack() throws Exception {
		// With the server down, the first load gets no answer.
		server.stop();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ID, "com.google"));
		ActivityController<ClubsMainActivity> menu = Robolectric.buildActivity(ClubsMainActivity.class).setup();
		// loadDataCalled dropping back to false shows the failed load has ended.
		await(() -> !menu.get().mBillUtil.loadDataCalled); // the load has failed
		// A new server on the same port, so the retry can reach it.
		server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
		menu.pause().stop().restart().resume();
		// The restart makes the load again, and it now gets the first-start 30.
		await(() -> "30".equals(text(menu.get(), R.id.coins_amount_txt)));
	}

	@Test
	public void multiplayerNeedsAKnownBalanceOfThreeCoins() throws Exception {
		// no Google account: no balance comes, the no-info popup
		ClubsMainActivity blind = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		// One second of virtual time is enough for the missing balance to produce the popup.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// With no Google account there is no balance, so multiplayer is refused with the no-info
		// message rather than the shop.
		assertFalse(blind.mBillUtil.canPlayMultiplayer());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.no_info_for_coins_msg),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgText)).getText().toString());

		// staked down to 2 coins: the coins shop; refunded to 30: it may play
		ClubsMainActivity main = startWith30().get();
		// 30 − 28 = 2 coins, and the server follows.
		main.mBillUtil.removeCoinsAmount(28);
		await(() -> Integer.valueOf(2).equals(server.coinsOf(ID)));
		assertEquals("2", text(main, R.id.coins_amount_txt));
		// Two coins are below the three that multiplayer needs.
		assertFalse(main.mBillUtil.canPlayMultiplayer());
		ShadowLooper.idleMainLooper();
		// The refusal opens the coins shop on the next looper pass.
		assertTrue(main.mBillUtil.coinsShopOpened);
		main.mBillUtil.closeCoinsShopMenu();
		main.mBillUtil.removeCoinsAmount(5); // a stake over the 2 left takes the 2
		main.mBillUtil.restoreWinnerCoins();
		// After the restore the local balance reads 30 again, and the server then catches up.
		assertEquals(30, main.mBillUtil.getMCoins());
		await(() -> Integer.valueOf(30).equals(server.coinsOf(ID)));
		assertTrue(main.mBillUtil.canPlayMultiplayer());
	}
}
