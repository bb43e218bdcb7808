/*
 * Keeps one looping MediaPlayer for the music and one SoundPool for the effects. The player is
 * created by the first playBgSound that finds music on and is released by stopPlayingBgSound; the
 * six effects are loaded in the constructor. Every effect method goes through playEffect, which
 * checks the effects switch, turns the level into a SoundPool gain and remembers the stream, so
 * stopPlayingEffSound can cut the latest effect. The setters only store their value, except that a
 * music level is also applied at once to a player that already exists.
 */
package com.brilenia.clubs.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.brilenia.clubs.R;
import com.brilenia.clubs.log.LocalLog;

/**
 * Background music (looping) and sound effects of the game tables; volumes go from 0 to 100.
 */
public class SoundsUtil {

	private static final LocalLog log = new LocalLog(SoundsUtil.class);
	private static final long LAST_HAND_VIBRATION_MILLIS = 400;

	private final Context context;
	private final SoundPool soundPool;
	private MediaPlayer bgPlayer;
	private boolean bgSoundOn, effSoundsOn;
	private float bgVolLevel, effVolLevel;
	private int lastEffStreamId = 0;
	private final int cardSelectionId, throwCardId, coinGainedId, removeCoinId, highScoreId, youWonId;

	public SoundsUtil(Context context, boolean musicOn, float musicVol, boolean soundsOn, float soundsVol) {
		this.context = context;
		this.bgSoundOn = musicOn;
		this.bgVolLevel = musicVol;
		this.effSoundsOn = soundsOn;
		this.effVolLevel = soundsVol;
		// At most four effect streams sound together; load returns each sound id at once while the
		// clip is loaded in the background.
		soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).build()).build();
		cardSelectionId = soundPool.load(context, R.raw.card_selection, 1);
		throwCardId = soundPool.load(context, R.raw.throw_card, 1);
		coinGainedId = soundPool.load(context, R.raw.coin_gained, 1);
		removeCoinId = soundPool.load(context, R.raw.remove_coin, 1);
		highScoreId = soundPool.load(context, R.raw.high_score, 1);
		youWonId = soundPool.load(context, R.raw.you_won, 1);
	}

	public void playBgSound() {
		log.debug("[playBgSound] bgSoundOn: " + bgSoundOn);
		if (!bgSoundOn) {
			return;
		}
		if (bgPlayer == null) {
			bgPlayer = MediaPlayer.create(context, R.raw.background_music);
			// MediaPlayer.create gives null when the clip can't be prepared; the field then stays
			// null, so the next call tries again.
			if (bgPlayer == null) {
				log.warn("[playBgSound] background music not available");
				return;
			}
			bgPlayer.setLooping(true);
		}
		// Applied on each start, so a level set while no player existed, which was only stored
		// then, now reaches the player.
		setBgVolLevel(bgVolLevel);
		bgPlayer.start();
	}

	public void pauseBgSound() {
		if (bgPlayer != null && bgPlayer.isPlaying()) {
			bgPlayer.pause();
		}
	}

	public void resumeBgSound() {
		if (bgSoundOn && bgPlayer != null && !bgPlayer.isPlaying()) {
			bgPlayer.start();
		}
	}

	public void stopPlayingBgSound() {
		if (bgPlayer != null) {
			bgPlayer.stop();
			bgPlayer.release();
			bgPlayer = null;
		}
	}

	/**
	 * Only blocks later playBgSound and resumeBgSound calls; music that is already playing keeps
	 * on until pauseBgSound or stopPlayingBgSound.
	 */
	public void setBgSoundOn(boolean bgSoundOn) {
		this.bgSoundOn = bgSoundOn;
	}

	public void setBgVolLevel(float bgVolLevel) {
		this.bgVolLevel = bgVolLevel;
		if (bgPlayer != null) {
			// Example: a level of 40 gives a gain of 0.4 on both channels.
			bgPlayer.setVolume(bgVolLevel / 100, bgVolLevel / 100);
		}
	}

	public void setEffSoundsOn(boolean effSoundsOn) {
		this.effSoundsOn = effSoundsOn;
	}

	public void setEffVolLevel(float effVolLevel) {
		this.effVolLevel = effVolLevel;
	}

	public void stopPlayingEffSound() {
		if (lastEffStreamId != 0) {
			soundPool.stop(lastEffStreamId);
			lastEffStreamId = 0;
		}
	}

	public void playCardSelectionSound() {
		playEffect(cardSelectionId);
	}

	public void playThrowCardSound() {
		playEffect(throwCardId);
	}

	public void playCoinGainedSound() {
		playEffect(coinGainedId);
	}

	public void playRemoveCoin() {
		playEffect(removeCoinId);
	}

	public void playHighScoreSound() {
		playEffect(highScoreId);
	}

	public void playYouWonSound() {
		playEffect(youWonId);
	}

	public void vibrateLastHand() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(LAST_HAND_VIBRATION_MILLIS);
		}
	}

	private void playEffect(int soundId) {
		if (!effSoundsOn) {
			return;
		}
		float volume = effVolLevel / 100;
		// Priority 1, no loop, normal rate. The new stream id replaces the last one, so only the
		// most recent effect can be stopped, and a play that fails stores 0.
		lastEffStreamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
	}
}
