/*
 * Plays one audio track per instance through a MediaPlayer, with fade-in, fade-out, loop points,
 * pause and resume, and saved state. play() releases any earlier player and may start a
 * LoopControlThread. It then gets a playable file from decode(), builds and prepares a new player,
 * and publishes it under the instance lock before starting it. Fades run as a TimerTask that steps
 * the volume every 100 ms. Both the end of a fade-out and track completion call end(), which
 * resets the playback fields. The lock on this instance guards swapping or releasing the player,
 * and the loop thread and fade task take the same lock.
 */
package jp.co.obnonix.Geten.com;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.obnonix.Geten.Geten;

import org.apache.commons.lang3.StringUtils;

public class SoundEngine extends AbsSoundEngine {

	/**
	 * Most log calls append mType to this tag so that output from several engines can be told
	 * apart.
	 */
	private static final String LOG_TAG = SoundEngine.class.getSimpleName();

	private final Geten geten;

	/**
	 * ソウンドエンジンの種類
	 */
	private final int mType;

	/**
	 * {@link MediaPlayer}
	 */
	private MediaPlayer mSoundMediaPlayer;

	private boolean mLooping;

	/**
	 * The lastPlayed fields and pausedPosition record the most recent successful play() so
	 * resume() can replay it after the player is gone, and saveInstanceState() writes them to the
	 * Bundle.
	 */
	private String lastPlayedPath;
	private long lastPlayedLoopStartFrame;
	private long lastPlayedLoopEndFrame;
	/**
	 * Position in milliseconds: the offset passed to play() or the position read in pause().
	 */
	private int pausedPosition;
	private boolean lastPlayedLoop;
	/** {@link #mSoundMediaPlayer}の最後に設定した音量 */
	private float mVolume;

	/**
	 * At most one fade runs at a time; play() and stopWithFadeOut() cancel the previous timer
	 * before scheduling a new one.
	 */
	private Timer fadeTimer;

	/** ﾌｪｰﾄﾞｱｳﾄ中ﾌﾗｸﾞ */
	private boolean fadingOut;

	/**
	 * Set only when play() gets loop points; releasePlayer() cancels it whenever the player is
	 * dropped.
	 */
	private LoopControlThread loopControlThread;

	/**
	 * コンストラクタ
	 *
	 * @param type
	 *            ソウンドエンジンの種類
	 */
	public SoundEngine(final Geten geten, final int type) {
		this.geten = geten;
		mType = type;
		// On a fresh engine releasePlayer() finds no player, so this only resets the fields and
		// logs.
		initData();
	}

	private void runOnGLThread(Runnable runnable) {
		// Track completion arrives on a MediaPlayer callback thread, and this hops to the GL
		// thread before the native side is told.
		geten.runOnGLThread(runnable);
	}

	private void initData() {
		LogUtiles.d(LOG_TAG + mType, "init SoundEngine(" + mType + ")");
		releasePlayer();
		mLooping = false;
		lastPlayedPath = null;
		lastPlayedLoopStartFrame = 0;
		lastPlayedLoopEndFrame = 0;
		lastPlayedLoop = false;
	}

	/**
	 * Each field is touched inside the lock, so the loop thread and fade task never see a player
	 * that is half released; an IllegalStateException from stop() still leads to the reference
	 * being cleared.
	 */
	private void releasePlayer() {
		LogUtiles.d(LOG_TAG, "releasePlayer-s");

		synchronized (this) {
			if (mSoundMediaPlayer != null) {
				try {
					mSoundMediaPlayer.stop();
					mSoundMediaPlayer.release();
				} catch (IllegalStateException e) {
					LogUtiles.w(LOG_TAG, "Error", e);
				} finally {
					mSoundMediaPlayer = null;
					System.gc();
				}
			}

			if (loopControlThread != null) {
				loopControlThread.cancel();
			}
		}
	}

	public void play(String pPath, boolean isLoop) {
		// Plays at the last recorded volume with no fade, no loop points and from the start.
		play(pPath, mVolume, 0.0f, 0, 0, isLoop, false);
	}

	@Override
	public void play(String pPath, float pVol, float pFadeTime) {
		play(pPath, pVol, pFadeTime, 0, 0, false, false);
	}

	@Override
	public void play(String pPath, float vol, float pFadeTime, long loopStartFrame, long loopEndFrame, boolean loop, boolean buffer) {
		play(pPath, vol, pFadeTime, loopStartFrame, loopEndFrame, loop, buffer, 0);
	}

	public void play(String pPath, float vol, float pFadeTime, long loopStartFrame, long loopEndFrame, boolean loop, boolean buffer, int offsetTime) {
		fadingOut = false;
		// The offset is stored before the blank-path check, so even an ignored call replaces the
		// saved resume position.
		pausedPosition = offsetTime;
		LogUtiles.i(LOG_TAG + mType, "play" //
				+ " (mType:" + mType //
				+ " pPath:" + pPath //
				+ " vol:" + vol //
				+ " pFadeTime:" + pFadeTime //
				+ " loopStartFrame:" + loopStartFrame //
				+ " loopEndFrame:" + loopEndFrame //
				+ " loop:" + loop //
				+ " offsetTimeMillis:" + offsetTime //
				+ ")");
		if (StringUtils.isBlank(pPath)) {
			return;
		}
		mLooping = loop;
		// The old fade is cancelled before the player is released so its task cannot act on the
		// new player once that is published.
		if (fadeTimer != null) {
			fadeTimer.cancel();
			fadeTimer = null;
		}
		releasePlayer();
		if (mLooping) {
			// Loop points are used only when loop is true and both frames are positive; the thread
			// then seeks back by itself, so the player's own looping is switched off.
			if (0 < loopStartFrame && 0 < loopEndFrame) {
				startLoopControl(loopStartFrame, loopEndFrame);
				mLooping = false;
			}
		}
		File f = new File(pPath);
		if (f.exists() == false) {
			return;
		}
		// 暗号化されたファイルは復号したものを再生する
		File decoded = decode(f);
		if (decoded == null) {
			return;
		}
		// createMediaPlayer() treats the decoded file's absolute path as a file, because the path
		// starts with "/"; the temp copy is deleted as soon as the player has been set up, even if
		// setup failed.
		MediaPlayer mediaPlayer = createMediaPlayer(decoded.getAbsolutePath());
		deleteTemp(decoded);
		if (mediaPlayer == null) {
			LogUtiles.e(LOG_TAG + mType, "playSoundMusic: Sound media player is null");
			return;
		}
		lastPlayedPath = pPath;
		lastPlayedLoopStartFrame = loopStartFrame;
		lastPlayedLoopEndFrame = loopEndFrame;
		// These are recorded only after a player was created, so a missing or undecodable file
		// leaves the earlier track as the one to resume.
		lastPlayedLoop = loop;
		try {
			if (pFadeTime > 0.0f) {
				mVolume = vol;
				// The volume rises by an equal step every 100 ms tick and reaches its target after
				// fade time x 10 ticks; for example, fade time 2.0 at volume 0.5 gives 0.025 per
				// tick, reaching 0.5 after 20 ticks.
				float addVol = mVolume / (pFadeTime * 10);
				// The player starts silent; the fade task raises it from zero on the timer thread.
				mediaPlayer.setVolume(0, 0);
				fadeTimer = new Timer();
				fadeTimer.schedule(new SoundFadeTimerTask(true, mVolume, addVol), 0, 100);
			} else {
				setVolume(mediaPlayer, vol);
			}
			mediaPlayer.setLooping(mLooping);
			// 保存した位置から再生する（通常の再生は0）
			mediaPlayer.seekTo(offsetTime);
			// The player is published under the lock so the loop thread and fade task see either
			// no player or a fully configured one.
			synchronized (this) {
				mSoundMediaPlayer = mediaPlayer;
			}
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			LogUtiles.e(LOG_TAG + mType, e);
		}
		LogUtiles.d(LOG_TAG + mType, "SoundEngine.playSoundMusic - E");
	}

	private void startLoopControl(long loopStartFrame, long loopEndFrame) {
		if (loopControlThread != null) {
			loopControlThread.cancel();
		}
		loopControlThread = new LoopControlThread(loopStartFrame, loopEndFrame);
		loopControlThread.start();
	}

	public void stop() {
		LogUtiles.i(LOG_TAG + mType, "stop(mType:" + mType + ") stop");
		// Does nothing while paused, because isPlaying() is then false and the player and state
		// stay in place.
		if (isPlaying()) {
			mSoundMediaPlayer.stop();
			end();
		}
	}

	@Override
	public void stopWithFadeOut(float fadeTime) {
		LogUtiles.i(LOG_TAG + mType, "stopWithFadeTime" //
				+ "(mType:" + mType //
				+ " fadeTime:" + fadeTime //
				+ ")");
		try {
			if (mSoundMediaPlayer != null) {
				// Near-silent playback below 0.01 is stopped at once, because a fade would have
				// nothing to lower.
				if (fadeTime == 0 || mVolume < 0.01f) {
					LogUtiles.d(LOG_TAG + mType, "No Fade");
					mSoundMediaPlayer.stop();
					end();
				} else {
					LogUtiles.d(LOG_TAG + mType, "Fade");
					// Same stepping as the fade-in: at volume 0.8 with fade time 1.0 each 100 ms
					// tick lowers it by 0.08, reaching zero after 10 ticks.
					float addVol = mVolume / (fadeTime * 10);
					// 実行中のフェードインは止める
					if (fadeTimer != null) {
						fadeTimer.cancel();
					}
					fadeTimer = new Timer();
					fadeTimer.schedule(new SoundFadeTimerTask(false, mVolume, addVol), 0, 100);
					fadingOut = true;
				}
			}
		} catch (IllegalStateException e) {
			LogUtiles.e(LOG_TAG + mType, e);
		}
	}

	@Override
	public void pause() {
		LogUtiles.i(LOG_TAG + mType, "pause" + "(mType:" + mType + ")");
		try {
			if (isPlaying()) {
				mSoundMediaPlayer.pause();
				// The position is kept for resume() and for saveInstanceState().
				pausedPosition = mSoundMediaPlayer.getCurrentPosition();
				LogUtiles.d(LOG_TAG + mType, "  pausedPosition = " + pausedPosition);
			}
		} catch (IllegalStateException e) {
			LogUtiles.e(LOG_TAG + mType, e);
		} catch (Exception e) {
			LogUtiles.e(LOG_TAG + mType, e);
		}
		LogUtiles.d(LOG_TAG + mType, "pause soundEngine(" + mType + ") end");
	}

	@Override
	public void resume() {
		LogUtiles.i(LOG_TAG + mType, "resume" + "(mType:" + mType + ")");
		LogUtiles.d(LOG_TAG + mType, "mSoundMediaPlayer = " + mSoundMediaPlayer);
		try {
			// A player that still exists, for example one that was paused, just restarts;
			// otherwise the last track is rebuilt at pausedPosition with no fade.
			if (mSoundMediaPlayer != null) {
				mSoundMediaPlayer.start();
			} else {
				LogUtiles.d(LOG_TAG + mType, "  lastPlayedPath = " + lastPlayedPath);
				LogUtiles.d(LOG_TAG + mType, "  mVolume = " + mVolume);
				LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopStartFrame = " + lastPlayedLoopStartFrame);
				LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopEndFrame = " + lastPlayedLoopEndFrame);
				LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoop = " + lastPlayedLoop);
				LogUtiles.d(LOG_TAG + mType, "  pausedPosition = " + pausedPosition);
				if (lastPlayedPath != null) {
					play(lastPlayedPath, mVolume, 0, lastPlayedLoopStartFrame, lastPlayedLoopEndFrame, lastPlayedLoop, false, pausedPosition);
				}
			}
		} catch (Exception e) {
			LogUtiles.e(LOG_TAG + mType, e);
		}
		LogUtiles.d(LOG_TAG + mType, "resume soundEngine(" + mType + ") end");
	}

	public void rewind() {
		LogUtiles.i(LOG_TAG + mType, "rewind" + "(mType:" + mType + ")");
		if (mSoundMediaPlayer != null) {
			try {
				// A stopped MediaPlayer must be prepared again before it can seek or start.
				mSoundMediaPlayer.stop();
				mSoundMediaPlayer.prepare();
				mSoundMediaPlayer.seekTo(0);
				mSoundMediaPlayer.start();
			} catch (IOException e) {
				LogUtiles.e(LOG_TAG + mType, e);
			} catch (IllegalStateException e) {
				LogUtiles.e(LOG_TAG + mType, e);
			}
		}
	}

	@Override
	public boolean isPlaying() {
		if (mSoundMediaPlayer != null) {
			try {
				return mSoundMediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				LogUtiles.w(LOG_TAG + mType, e);
			}
		}
		return false;
	}

	public boolean isLooping() {
		// Reports false for a track whose loop points are handled by LoopControlThread, because
		// play() clears mLooping in that case.
		return mSoundMediaPlayer != null ? mLooping : false;
	}

	public void end() {
		LogUtiles.i(LOG_TAG + mType, "end" + "(mType:" + mType + ")");
		initData();
	}

	@Override
	public void setVolume(float vol) {
		synchronized (this) {
			if (mSoundMediaPlayer != null) {
				setVolume(mSoundMediaPlayer, vol);
			}
		}
	}

	private void setVolume(MediaPlayer mp, float vol) {
		// Clamps to the range 0 to 1 and records the result: 1.5 becomes 1 and -0.2 becomes 0.
		mVolume = Math.max(0, Math.min(vol, 1f));
		try {
			mp.setVolume(mVolume, mVolume);
		} catch (IllegalStateException e) {
			LogUtiles.e(LOG_TAG, "Error", e);
		}
	}

	private MediaPlayer createMediaPlayer(String pPath) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// A path starting with "/" is read from the file system; any other path is opened as
			// an asset.
			if (pPath.startsWith("/")) {
				FileInputStream fis = new FileInputStream(pPath);
				try {
					mediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} else {
				AssetFileDescriptor assetFileDescritor = geten.getAssets().openFd(pPath);
				try {
					mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				} finally {
					assetFileDescritor.close();
				}
			}

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(mLooping);
			// Uses the volume left over from the last setting; play() then overrides it with
			// either zero for a fade or the new volume.
			mediaPlayer.setVolume(mVolume, mVolume);

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					runOnGLThread(new Runnable() {
						@Override
						public void run() {
							LogUtiles.d(LOG_TAG + mType, mType + " 再生終了");
							notifyCompletionToNative();
						}
					});
					// end() runs on the callback thread straight away and does not wait for the
					// GL-thread notification.
					end();
				}
			});
			mediaPlayer.prepare();
			LogUtiles.i(LOG_TAG, "  MediaPlayer created");
		} catch (final Exception e) {
			LogUtiles.e(LOG_TAG + mType, e);
			try {
				// On any setup failure the half-built player is released and null is returned,
				// which play() treats as a failed start.
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception ex) {
				LogUtiles.e(LOG_TAG + mType, ex);
			}
		}
		return mediaPlayer;
	}

	private void notifyCompletionToNative() {
		SoundEngineNativeHelper.soundDidFinishPlaying(mType);
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		String keyPrefix = "soundEngine" + mType + "_";
		// A track that is fading out is not saved, so it is not brought back on restore; keys
		// carry mType so several engines can share one Bundle.
		if (!fadingOut) {
			outState.putString(keyPrefix + "lastPlayedPath", lastPlayedPath);
			outState.putFloat(keyPrefix + "currentVol", mVolume);
			outState.putLong(keyPrefix + "lastPlayedLoopStartFrame", lastPlayedLoopStartFrame);
			outState.putLong(keyPrefix + "lastPlayedLoopEndFrame", lastPlayedLoopEndFrame);
			outState.putBoolean(keyPrefix + "lastPlayedLoop", lastPlayedLoop);
			outState.putInt(keyPrefix + "pausedPosition", pausedPosition);
			LogUtiles.i(LOG_TAG + mType, "soundEngine(" + mType + ") saved");
			LogUtiles.d(LOG_TAG + mType, "  lastPlayedPath = " + lastPlayedPath);
			LogUtiles.d(LOG_TAG + mType, "  currentVol = " + mVolume);
			LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopStartFrame = " + lastPlayedLoopStartFrame);
			LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopEndFrame = " + lastPlayedLoopEndFrame);
			LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoop = " + lastPlayedLoop);
			LogUtiles.d(LOG_TAG + mType, "  pausedPosition = " + pausedPosition);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		String keyPrefix = "soundEngine" + mType + "_";
		lastPlayedPath = savedInstanceState.getString(keyPrefix + "lastPlayedPath");
		// Defaults match the state after initData(), so a Bundle without these keys restores an
		// idle engine.
		mVolume = savedInstanceState.getFloat(keyPrefix + "currentVol", 0);
		lastPlayedLoopStartFrame = savedInstanceState.getLong(keyPrefix + "lastPlayedLoopStartFrame", 0);
		lastPlayedLoopEndFrame = savedInstanceState.getLong(keyPrefix + "lastPlayedLoopEndFrame", 0);
		lastPlayedLoop = savedInstanceState.getBoolean(keyPrefix + "lastPlayedLoop", false);
		pausedPosition = savedInstanceState.getInt(keyPrefix + "pausedPosition", 0);
		LogUtiles.i(LOG_TAG + mType, "soundEngine(" + mType + ") restored");
		LogUtiles.d(LOG_TAG + mType, "  lastPlayedPath = " + lastPlayedPath);
		LogUtiles.d(LOG_TAG + mType, "  currentVol = " + mVolume);
		LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopStartFrame = " + lastPlayedLoopStartFrame);
		LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoopEndFrame = " + lastPlayedLoopEndFrame);
		LogUtiles.d(LOG_TAG + mType, "  lastPlayedLoop = " + lastPlayedLoop);
		LogUtiles.d(LOG_TAG + mType, "  pausedPosition = " + pausedPosition);
	}

	private class LoopControlThread extends Thread {
		private final int loopStartMilliSec;
		private final int loopEndMilliSec;
		private boolean canceled;

		public LoopControlThread(long loopStartFrame, long loopEndFrame) {
			// Frames are converted assuming 44100 per second: frame 88200 becomes 2000 ms; the
			// product is computed as a long before the int cast.
			loopStartMilliSec = (int) (1000 * loopStartFrame / 44100);
			loopEndMilliSec = (int) (1000 * loopEndFrame / 44100);
			canceled = false;
		}

		public void cancel() {
			canceled = true;
			LogUtiles.i(LOG_TAG, "LoopControlThread - cancel");
		}

		@Override
		public void run() {
			LogUtiles.i(LOG_TAG, "LoopControlThread - START");
			try {
				// Polls every 10 ms under the engine lock and seeks back to the loop start once
				// the position reaches the loop end; cancel() only sets the flag, so the thread
				// ends within one poll.
				while (canceled == false) {
					Thread.sleep(10);
					synchronized (SoundEngine.this) {
						if (mSoundMediaPlayer != null) {
							int cp = mSoundMediaPlayer.getCurrentPosition();
							if (cp >= loopEndMilliSec) {
								mSoundMediaPlayer.seekTo(loopStartMilliSec);
								LogUtiles.i(LOG_TAG, "CurrentPositio=" + cp + " loopStartMilliSec=" + loopStartMilliSec);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				LogUtiles.e(LOG_TAG, e);
			}
			LogUtiles.i(LOG_TAG, "LoopControlThread - END");
		}
	}

	private class SoundFadeTimerTask extends TimerTask {
		private final boolean mFadeIn;
		private final float mAdditionalVol;
		private float mCurentVolume;
		private float mTargetVolume;

		public SoundFadeTimerTask(boolean fadeIn, float pVolume, float additionalVol) {
			mAdditionalVol = additionalVol;
			mFadeIn = fadeIn;
			if (mFadeIn) {
				mCurentVolume = 0;
				mTargetVolume = pVolume;
			} else {
				mCurentVolume = pVolume;
				mTargetVolume = 0;
			}
		}

		@Override
		public void run() {
			if (mFadeIn) {
				mCurentVolume += mAdditionalVol;
			} else {
				mCurentVolume -= mAdditionalVol;
			}
			LogUtiles.d("SoundFadeTimerTask-" + mType, "mCurentVolume:" + mCurentVolume);

			// Floating-point steps may overshoot the target, so a finished fade-in sets the exact
			// target volume rather than the last stepped value.
			if (mFadeIn && mCurentVolume >= mTargetVolume || //
					!mFadeIn && mCurentVolume <= mTargetVolume) {
				this.cancel();
				// Clearing the shared field lets later calls see that no fade is running.
				fadeTimer = null;
				LogUtiles.d("SoundFadeTimerTask-" + mType, "Fin");
				if (mFadeIn) {
					// フェードイン完了時は目標音量で再生を続ける
					synchronized (SoundEngine.this) {
						if (isPlaying()) {
							try {
								mSoundMediaPlayer.setVolume(mTargetVolume, mTargetVolume);
							} catch (IllegalStateException e) {
								LogUtiles.e(LOG_TAG, "error", e);
							}
						}
					}
				} else {
					// A finished fade-out ends the track through end(), which releases the player
					// and clears the recorded track.
					end();
				}
			} else {
				// 再生中のプレーヤーの解放・差し替えと同じロックで音量を変える
				synchronized (SoundEngine.this) {
					if (isPlaying()) {
						try {
							mSoundMediaPlayer.setVolume(mCurentVolume, mCurentVolume);
						} catch (IllegalStateException e) {
							LogUtiles.e(LOG_TAG, "error", e);
						}
					}
				}
			}
		}
	}
}
