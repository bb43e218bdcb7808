/*
 * Walks one table session end to end: the menu's rules popup, the single-player table's music and
 * sounds switches and their stored preferences, Back with its confirmation, and music resuming
 * after pause, stop and restart on both tables. Each MediaPlayer created is recorded in order, so
 * the last entry is always the newest player. Sound playback is checked on the table's SoundPool,
 * read by reflection.
 */
package com.brilenia.clubs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.singlepl.SinglePlGameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The rules popup of the menu; on the single-player table the music and sounds switches, kept in the preferences, and Back; music again after Home, on both tables. */
@RunWith(RobolectricTestRunner.class)
public class TableControlsTest {

	@Test
	public void rulesPopupThenMusicSoundsAndBackOnTheTable() {
		List<ShadowMediaPlayer> music = new ArrayList<>();
		// Every data source gets an empty MediaInfo, so players created from any source can be
		// prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(shadow));
		Context app = RuntimeEnvironment.getApplication();
		// Offline, so the menu appears after the full count.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ClubsMainActivity main = Robolectric.buildActivity(ClubsMainActivity.class).setup().get();
		// Eleven seconds outlast the loading count, so the menu's icons are shown.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		main.findViewById(R.id.rules_icon).performClick();
		assertTrue(main.rulesPopupWindow.isShowing());
		main.rulesPopupWindow.getContentView().findViewById(R.id.ko_image).performClick();
		assertFalse(main.rulesPopupWindow.isShowing());

		main.findViewById(R.id.button_single_player).performClick();
		ShadowLooper.idleMainLooper();
		SinglePlGameActivity t = Robolectric.buildActivity(SinglePlGameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // dealt, and whoever starts, it is my turn
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		assertTrue(music.get(music.size() - 1).isReallyPlaying());
		t.findViewById(R.id.music_black_icon).performClick();
		// Switching music off releases the newest player, leaving it in END, and swaps the two
		// icons.
		assertEquals(ShadowMediaPlayer.State.END, music.get(music.size() - 1).getState());
		assertEquals(View.GONE, t.findViewById(R.id.music_black_icon).getVisibility());
		assertEquals(View.VISIBLE, t.findViewById(R.id.no_music_black_icon).getVisibility());
		// The default is true, so false proves a stored false.
		assertFalse(prefs.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", true));

		t.findViewById(R.id.sounds_black_icon).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.no_sounds_black_icon).getVisibility());
		assertFalse(prefs.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", true));
		// The pool is a private field, read by reflection to query which resources were played.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(t.soundsUtil, "soundPool"));
		View card = ((ViewGroup) t.findViewById(R.id.bottomCardsLayout)).getChildAt(0);
		card.performClick(); // selected, silently
		assertFalse(pool.wasResourcePlayed(R.raw.card_selection));
		t.findViewById(R.id.no_sounds_black_icon).performClick();
		// The default is false here, so true proves a stored true.
		assertTrue(prefs.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", false));
		card.performClick();
		card.performClick(); // unselected and selected again, with its sound
		assertTrue(pool.wasResourcePlayed(R.raw.card_selection));

		// the music choice is kept for the next table
		ActivityController<SinglePlGameActivity> nextCtl = Robolectric.buildActivity(SinglePlGameActivity.class, t.getIntent()).setup();
		// A new table from the same intent reads the stored music choice, so the off icon shows
		// and no new player plays.
		SinglePlGameActivity next = nextCtl.get();
		assertEquals(View.VISIBLE, next.findViewById(R.id.no_music_black_icon).getVisibility());
		// The newest player is still the released one: the new table started none.
		assertEquals(ShadowMediaPlayer.State.END, music.get(music.size() - 1).getState());
		next.findViewById(R.id.no_music_black_icon).performClick();
		assertTrue(music.get(music.size() - 1).isReallyPlaying());
		assertTrue(prefs.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", false));
		nextCtl.pause().stop().restart().start().resume(); // Home and back: the music plays again
		assertTrue(music.get(music.size() - 1).isReallyPlaying());

		next.onBackPressed(); // asks; no stays
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(next.getString(R.string.exitConfirmMsg), ((TextView) ask.findViewById(R.id.msgText)).getText().toString());
		ask.findViewById(R.id.ko_image).performClick();
		assertFalse(ask.isShowing());
		// The ko button closes the dialog and leaves the activity running.
		assertFalse(next.isFinishing());
		next.onBackPressed(); // yes leaves
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_image).performClick();
		assertTrue(next.isFinishing());

		// the multiplayer screen's music too plays again after Home and back
		Robolectric.buildActivity(MultiplRealTimeActivity.class).setup().pause().stop().restart().start().resume();
		// The newest player belongs to the multiplayer screen built just above.
		assertTrue(music.get(music.size() - 1).isReallyPlaying());
	}
}
