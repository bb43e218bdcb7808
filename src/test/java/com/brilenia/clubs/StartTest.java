/*
 * Starts the app as the launcher does, by resolving the package's launch intent to its activity
 * class, then checks the loading countdown, the switch to the menu, and that single player deals
 * four cards into each row of the table. The device is made offline first, so the count runs its
 * full length.
 */
package com.brilenia.clubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenia.clubs.singlepl.SinglePlGameActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the manifest's launcher activity counts down, opens the menu, and single player deals the table.
 * Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherCountsDownOpensTheMenuAndSinglePlayerDealsTheTable() throws Exception {
		// offline, no ad cuts the loading count short
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch intent's component, so the test follows the manifest;
		// the next assertion pins it to the menu activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		assertEquals(ClubsMainActivity.class, launcher);

		ClubsMainActivity main = (ClubsMainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.screen_wait).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.screen_main).getVisibility());
		TextView count = main.findViewById(R.id.loadingCountText);
		// The count starts at 7 and drops by one a second, so after one second it reads 6.
		assertEquals("7", count.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("6", count.getText().toString());

		// Ten more seconds outlast the remaining six, so the wait screen is gone.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.findViewById(R.id.screen_wait).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.screen_main).getVisibility());
		System.out.println("Clubs started: " + launcher.getSimpleName() + " shows its menu");

		main.findViewById(R.id.button_single_player).performClick();
		// Runs the click's posted work before the started intent is read.
		ShadowLooper.idleMainLooper();
		// Robolectric records the started intent without launching it, so the table is built from
		// it below.
		Intent game = shadowOf(main).getNextStartedActivity();
		assertNotNull(game);
		assertEquals(SinglePlGameActivity.class.getName(), game.getComponent().getClassName());

		SinglePlGameActivity table = Robolectric.buildActivity(SinglePlGameActivity.class, game).setup().get();
		// Two seconds let the deal finish; top is the opponent's row, bottom the player's, center
		// the middle.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(4, ((ViewGroup) table.findViewById(R.id.topCardsLayout)).getChildCount());
		assertEquals(4, ((ViewGroup) table.findViewById(R.id.bottomCardsLayout)).getChildCount());
		assertEquals(4, ((ViewGroup) table.findViewById(R.id.centerCardsLayout)).getChildCount());
	}
}
