/*
 * Drives the menu's and the multiplayer screen's coin shops through Robolectric against an
 * in-process coins server and the billing helper's test hooks, checking the balance on screen, in
 * the bill util and on the server. Each test starts from a reset state: the games service and
 * billing helper are reset, the no-ads flag is cleared, a new server is started and one device
 * account is registered. start() waits until the menu shows the initial 30 coins, shop() reads the
 * newest popup's rows, and label() reads a row's texts. A row click grants nothing unless
 * markPurchasedForTest named its product first, as the first test checks.
 */
package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brilenia.clubs.CoinsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenia.clubs.coins.server.CoinsServer;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.google.android.gms.games.internal.GamesService;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The shops against the Play billing stand-in (unpaid unless the test marks a product bought) and the coins server. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * Account name registered in setUp; the server keys balances and purchases by it, as in
	 * server.coinsOf(ID).
	 */
	private static final String ID = "player.one@gmail.com";
	/**
	 * A new server per test, stopped in tearDown, because every test starts one on the same fixed
	 * CoinsServer.PORT.
	 */
	private CoinsServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// These are statics that outlive a test in the same JVM; without resetting them, a product
		// marked purchased or the no-ads flag would leak into the next test.
		GamesService.reset();
		IabHelper.resetForTest();
		ActivityInappBillUtil.mNoAdsPurchased = false;
		// Built from the same string resources the app loads its key and IV from, so both ends
		// share them.
		server = new CoinsServer(CoinsServer.PORT, app.getString(R.string.aes_crypt_key), app.getString(R.string.aes_crypt_iv)).start();
		// Gives the screens an account to load and store coins for.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ID, "com.google"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String coins(Activity a) {
		return ((TextView) a.findViewById(R.id.coins_amount_txt)).getText().toString();
	}

	/** A first start of the menu: the balance shows 30, the coins requests are done. */
	private ClubsMainActivity start() throws InterruptedException {
		// setup() runs create, start and resume; the balance loads asynchronously, so await polls
		// until it reads 30 before any click.
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		await(() -> "30".equals(coins(main)));
		return main;
	}

	/** The items list of the popup shown last (a shop). */
	private ViewGroup shop() {
		// The latest popup window, so after a second shop opens this returns that one, not the
		// first.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.itemsList);
	}

	/** The text of a shop row's element i (1 the name, 2 the price). */
	private static String label(ViewGroup items, int row, int i) {
		View el = ((ViewGroup) items.getChildAt(row)).getChildAt(i);
		// A row element is either the TextView itself or a group whose first child is it; row 0,
		// element 1 gives "50 coins" here.
		return ((TextView) (el instanceof TextView ? el : ((ViewGroup) el).getChildAt(0))).getText().toString();
	}

	@Test
	public void shopListsItsProductsAndAnUnpaidPurchaseGrantsNothing() throws Exception {
		// Only the low coins product gets details, registered before the menu starts so its query
		// finds them; the no-ads row, having none, shows "NA" for name and price.
		IabHelper.addSkuDetailsForTest(app.getString(R.string.prod_coins_low_key), "50 coins", "0.99");
		ClubsMainActivity main = start();
		main.findViewById(R.id.shoping_cart_icon).performClick();
		assertTrue(main.shopOpened);
		ViewGroup items = shop();
		// Five rows: three coin packs, no ads and free coins; only the first four carry the icons
		// checked below.
		assertEquals(5, items.getChildCount());
		int[] icons = {R.drawable.coins_small, R.drawable.coins_medium, R.drawable.coins_large, R.drawable.no_ads_icon};
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = (ImageView) ((ViewGroup) items.getChildAt(i)).getChildAt(0);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals("50 coins 0.99", label(items, 0, 1) + " " + label(items, 0, 2));
		assertEquals("NA NA", label(items, 3, 1) + " " + label(items, 3, 2));
		assertEquals(app.getString(R.string.gainFreeCoinsTitle), label(items, 4, 1));

		// Nothing is marked purchased, so neither click grants anything; idling runs the posted
		// results, then balance, no-ads flag and server purchases are all unchanged.
		items.getChildAt(0).performClick(); // unpaid
		items.getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(30, main.mBillUtil.getMCoins());
		assertEquals("30", coins(main));
		assertFalse(main.dontShowAds);
		assertTrue(server.purchasesOf(ID).isEmpty());

		((View) items.getParent()).findViewById(R.id.ko_image).performClick();
		assertFalse(main.shopOpened);
	}

	@Test
	public void boughtCoinsReachTheBalanceAndTheCoinsServerFromBothShops() throws Exception {
		ClubsMainActivity main = start();
		// Marked before the click so the flow succeeds; the medium pack adds 150, so 30 + 150 =
		// 180, and the server records "150" as the first purchase.
		IabHelper.markPurchasedForTest(app.getString(R.string.prod_coins_medium_key));
		main.findViewById(R.id.shoping_cart_icon).performClick();
		shop().getChildAt(1).performClick();
		await(() -> "180".equals(coins(main)));
		assertEquals(Integer.valueOf(180), server.coinsOf(ID));
		assertEquals("150", server.purchasesOf(ID).get(0)[0]);

		// the multiplayer screen's coins shop: its button lists the three coins products and the free coins
		MultiplRealTimeActivity multi = Robolectric.buildActivity(MultiplRealTimeActivity.class).setup().get();
		// The new screen loads its balance from the server, which already holds 180.
		await(() -> "180".equals(coins(multi)));
		ArrayList<View> button = new ArrayList<>();
		multi.findViewById(R.id.screen_main).findViewsWithText(button, app.getString(R.string.coins_shop_title), View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		// Polled, since the shop opens only after the button's work completes.
		await(() -> multi.mBillUtil.coinsShopOpened);
		// Four rows on this screen: the three coin packs and free coins, with no no-ads row.
		assertEquals(4, shop().getChildCount());
		assertEquals(app.getString(R.string.gainFreeCoinsTitle), label(shop(), 3, 1));
		IabHelper.markPurchasedForTest(app.getString(R.string.prod_coins_high_key));
		// The high pack adds 400: 180 + 400 = 580, the second purchase on the server.
		shop().getChildAt(2).performClick();
		await(() -> "580".equals(coins(multi)));
		assertEquals(Integer.valueOf(580), server.coinsOf(ID));
		assertEquals("400", server.purchasesOf(ID).get(1)[0]);

		// bought, not consumed yet: the next start consumes it before its balance loads, and adds it to that balance
		IabHelper.markPurchasedForTest(app.getString(R.string.prod_coins_low_key));
		// The low pack is marked but never clicked; this start consumes it and adds 50 to the
		// loaded 580, giving 630.
		ClubsMainActivity next = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		await(() -> "630".equals(coins(next)));
		assertEquals(Integer.valueOf(630), server.coinsOf(ID));
		assertEquals("50", server.purchasesOf(ID).get(2)[0]);
	}

	@Test
	public void boughtNoAdsHidesAdsKeepsTheFlagAndTheShopShowsItPurchased() throws Exception {
		ClubsMainActivity main = start();
		IabHelper.markPurchasedForTest(app.getString(R.string.prod_no_ads_in_game_key));
		main.findViewById(R.id.shoping_cart_icon).performClick();
		// Row 3 is the no-ads product.
		shop().getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.dontShowAds);
		// The flag is stored as the string "true"; "" is the default when the key is absent.
		assertEquals("true", app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
				.getString(app.getString(R.string.no_ads_key), ""));
		assertTrue(main.shopOpened);
		// The shop stays open and the no-ads row's price element now shows the purchased message.
		assertEquals(app.getString(R.string.purchased_item_msg), label(shop(), 3, 2));

		// coins gained in another screen show when the menu loads again
		start().mBillUtil.addToCoins(5);
		// A second menu adds 5 on the server (30 + 5 = 35); the first menu still shows 30 until it
		// reloads.
		await(() -> Integer.valueOf(35).equals(server.coinsOf(ID)));
		main.mBillUtil.loadDataAndUpdateUi(); // as when the menu comes back
		await(() -> "35".equals(coins(main)));
	}
}
