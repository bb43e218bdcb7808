/*
 * Runs the single-player game screen: it sets up a full-screen window that stays lit, reports a
 * screen view to analytics and creates the billing helper. It then builds the sound helper and a
 * SinglePlayerGamePlay that the click handlers forward to. Music and effect settings live in
 * inherited fields. They are reloaded from shared preferences on each resume and saved again when
 * toggled, while the lifecycle methods pause, stop and restart the background music.
 */
package com.brilenia.clubs.singlepl;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brilenia.clubs.BaseActivity;
import com.brilenia.clubs.R;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.util.SoundsUtil;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.ActivityInappBillUtil;

public class SinglePlGameActivity extends BaseActivity {

	private static final LocalLog log = new LocalLog(SinglePlGameActivity.class);
	
	SinglePlayerGamePlay gamePlay;
	
	/**
	 * Public, and created at most once by onCreateStart, using the music and sound values the
	 * inherited fields hold at that moment.
	 */
	public SoundsUtil soundsUtil;

	@Override
	protected void onCrateInit(Bundle savedInstanceState) {

		setContentView(R.layout.activity_single_pl_game);

		// Hides the status bar and keeps the screen on while this screen is open; onDestroy clears
		// the keep-screen-on flag again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Tracker t = getTracker(BaseActivity.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Game Activity");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		mBillUtil = new ActivityInappBillUtil(this, ActivityInappBillUtil.START_APP_METTHOD);
		
	}
	
	@Override
	protected void onCreateStart() {
		log.debug("[onCreateStart] called...");
    	// The null check reuses an existing helper, so a repeated call does not create a second
    	// player.
    	if (soundsUtil == null) {
    		soundsUtil = new SoundsUtil(this, musicOn, musicVolumeVal, 
    				soundsOn, soundsVolumeVal);
    	}
		
		soundsUtil.playBgSound();
		
		// gamePlay receives this activity and the inherited Google API client and is started at
		// once; every click handler and the exit dialog use it afterwards.
		gamePlay = new SinglePlayerGamePlay(this, mGoogleApiClient);
		
		gamePlay.start();
		
	}

	@Override
	protected void start() {
		log.debug("[start] " + "INIT");
		log.debug("[start] " + "END");
	}

	/**
	 * Click handler that forwards the clicked view to gamePlay; the finally block logs the exit
	 * even when gamePlay throws, and startNewHand and throwCard follow the same pattern.
	 */
	public void startGame(View v) {
		log.debug("[startGame] " + "INIT");
		try {
			
			gamePlay.startGame(v);
			
		} finally {
			log.debug("[startGame] " + "END");
		}
		
	}
	
	public void startNewHand(View v) {
		log.debug("[startNewHand] " + "INIT");
		try {

			gamePlay.startNewHand(v);
			
		} finally {
			log.debug("[startNewHand] " + "END");
		}
		
	}
	
	
	public void throwCard(View cardView) {
		
		log.debug("[throwCard] " + "INIT");
		
		try {
			
			gamePlay.throwCard(cardView);
			
		} finally {
			log.debug("[throwCard] " + "END");		
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Back does not leave at once; a yes/no popup asks first. The no image only closes the popup,
	 * while the yes image sends the points to the leaderboard, closes the popup and finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		
     	final Dialog dialog = Utilities.prepareYesNoPopup(this, getString(R.string.exitConfirmMsg));
     	
     	ImageView koImageView = (ImageView) dialog.findViewById(R.id.ko_image);
     	ImageView okImageView = (ImageView) dialog.findViewById(R.id.ok_image);

     	koImageView.setVisibility(View.VISIBLE);
     	okImageView.setVisibility(View.VISIBLE);
     	
     	koImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
     	
     	okImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gamePlay.sendPointsToLeaderboard();
				dialog.dismiss();
				SinglePlGameActivity.this.finish();
			}
		});
     	
     	dialog.show();
     	
	}
	
	@Override
	protected void onStart() {
		log.debug("[onStart] " + "INIT");
		try {
			super.onStart();
		} finally {
			log.debug("[onStart] " + "END");		
		}
		
	}

	@Override
	protected void onRestart() {
		log.debug("[onRestart] " + "INIT");
		try {
			super.onRestart();
		} finally {
			log.debug("[onRestart] " + "END");		
		}
		
	}
	
	@Override
	public void onResume() {
		log.debug("[onResume] " + "INIT");
		try {
			// Reloads the settings on every resume so values saved while the screen was hidden
			// apply. Music and effects default to on when nothing is saved, and the volumes
			// default to their current field values.
			SharedPreferences sharedPref = getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			
			if (sharedPref != null) {
				musicOn = sharedPref.getBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", true);
				musicVolumeVal = sharedPref.getFloat("com.brilenia.clubs.MUSIC.VOL.PREFERENCE", 
						musicVolumeVal);				
				
				soundsOn = sharedPref.getBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", true);
				soundsVolumeVal = sharedPref.getFloat("com.brilenia.clubs.SOUNDS.VOL.PREFERENCE", 
						soundsVolumeVal);
				
			}
			
			// soundsUtil is null until onCreateStart has run; once it exists, the new settings are
			// pushed into it and playBgSound is called again after onPause or onStop.
			if (soundsUtil != null) {
				soundsUtil.setBgSoundOn(musicOn);
				soundsUtil.setBgVolLevel(musicVolumeVal);
				
				soundsUtil.setEffSoundsOn(soundsOn);
				soundsUtil.setEffVolLevel(soundsVolumeVal);
				
				soundsUtil.playBgSound();
			}
			
			super.onResume();
		} finally {
			log.debug("[onResume] " + "END");
		}
	}

	@Override
	protected void onPause() {
		log.debug("[onPause] " + "INIT");
		try {
			
			if (soundsUtil != null) {
				// Background music is paused while the screen is not in front and played again in
				// onResume.
				soundsUtil.pauseBgSound();
			}
			
			super.onPause();
			
		} finally {
			log.debug("[onPause] " + "END");
		}
	}

	@Override
	protected void onStop() {
		log.debug("[onStop] " + "INIT");
		try {
			
			if (soundsUtil != null) {
				// Stops the background music once the screen is no longer visible; onResume calls
				// playBgSound again on return.
				soundsUtil.stopPlayingBgSound();
			}
			
			super.onStop();
		} finally {
			log.debug("[onStop] " + "END");
		}
	}
	
	@Override
	protected void onDestroy() {
		log.debug("[onDestroy] " + "INIT");
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			super.onDestroy();
		} finally {
			log.debug("[onDestroy] " + "END");
		}
	}
	
	
	/**
	 * Flips the music flag and updates the helper so music stops or plays at once, then refreshes
	 * the icons through gamePlay. Only the on/off flag is saved, and commit writes it before the
	 * method returns.
	 */
	public void toggleMusicOnOff(View v) {
		
		log.debug("[toggleMusicOnOff] " + "INIT");
		try {
			
	    	if (musicOn) {
	    		
	    		musicOn = false;
	    		soundsUtil.setBgSoundOn(musicOn);
	    		soundsUtil.stopPlayingBgSound();
	    		
	    	} else {
	    		
	    		musicOn = true;
	    		soundsUtil.setBgSoundOn(musicOn);
	    		soundsUtil.playBgSound();
	    		
	    	}
			
			gamePlay.initMusicAndSoundsIcons();
	    	
			SharedPreferences sharedPref = getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			
			Editor editor = sharedPref.edit();
			editor.putBoolean("com.brilenia.clubs.MUSIC.PREFERENCE", musicOn);
			editor.commit();
			
		} finally {
			log.debug("[toggleMusicOnOff] " + "END");
		}
		
	}
	
	/**
	 * Works like the music toggle, for effects: turning off also stops any effect that is playing,
	 * while turning on only enables later effects.
	 */
	public void toggleSoundsOnOff(View v) {

		log.debug("[toggleSoundsOnOff] " + "INIT");
		try {
			
	    	if (soundsOn) {
	    		
	    		soundsOn = false;
	    		soundsUtil.stopPlayingEffSound();
	    		
	    	} else {
	    		
	    		soundsOn = true;
	    		
	    	}

    		soundsUtil.setEffSoundsOn(soundsOn);
    		
			gamePlay.initMusicAndSoundsIcons();
			
			SharedPreferences sharedPref = getSharedPreferences(
					getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			
			Editor editor = sharedPref.edit();
			editor.putBoolean("com.brilenia.clubs.SOUNDS.PREFERENCE", soundsOn);
			editor.commit();
			
		} finally {
			log.debug("[toggleSoundsOnOff] " + "END");
		}		
	}
	
	
	
}
