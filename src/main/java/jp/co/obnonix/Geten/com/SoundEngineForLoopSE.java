/*
 * Plays one decoded clip as a looping, static, stereo, 16-bit, 44.1 kHz AudioTrack between two
 * frame positions, with optional volume fades. play() first stops the previous track, then decodes
 * the file and loads it into a new track with endless loop points. It then either sets the volume
 * at once or starts a Timer whose FadeTimerTask steps the volume every 100 ms. The task shares
 * currentVol with the outer class and calls stop() itself when a fade-out ends. The last path and
 * loop frames are kept so resume() and the Bundle restore can start the same loop again once the
 * track is gone.
 */
package jp.co.obnonix.Geten.com;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ループ用サウンドエンジン クラス<BR>
 * 
 * &nbsp;<BR>
 */
public class SoundEngineForLoopSE extends AbsSoundEngine {
	/** ログ用 タグ文字列 */
	private static final String LOG_TAG = SoundEngineForLoopSE.class
			.getSimpleName();

	/** サウンド再生用 */
	private AudioTrack audioTrack;

	/** ボリューム調整用タイマ */
	private Timer timer;

	/** フェード処理に使用する現在のボリューム */
	private float currentVol;

	/** 最後に再生したループ終了フレーム */
	private long lastPlayedLoopEndFrame;

	/** 最後に再生したループ開始フレーム */
	private long lastPlayedLoopStartFrame;

	/** 最後に再生したファイルのパス */
	private String lastPlayedPath;

	@Override
	public void play(String path, float vol, float fadeTime,
			long loopStartFrame, long loopEndFrame, boolean loop, boolean buffer) {
		stop();

		LogUtiles.i(LOG_TAG, "play " + path + " begin");

		LogUtiles.d(LOG_TAG, "  vol = " + vol);
		LogUtiles.d(LOG_TAG, "  fadeTime = " + fadeTime);
		LogUtiles.d(LOG_TAG, "  loopStartFrame = " + loopStartFrame);
		LogUtiles.d(LOG_TAG, "  loopEndFrame = " + loopEndFrame);

		byte[] data;
		try {
			// On a missing file the method returns after stop(), leaving no track and no path for
			// resume().
			// 暗号化されたファイルは復号したものをデコードする
			final File decoded = decode(new File(path));
			if (decoded == null) {
				return;
			}
			data = Mp3Decoder.decode(decoded.getAbsolutePath(), 0, 10000);
			deleteTemp(decoded);
		} catch (final FileNotFoundException e) {
			LogUtiles.e(LOG_TAG, e);
			return;
		}
		// MODE_STATIC holds the whole clip in one buffer sized to data.length; each frame is 4
		// bytes (two 16-bit channels), so a 176400-byte clip is 44100 frames, one second.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, data.length,
				AudioTrack.MODE_STATIC);

		audioTrack.write(data, 0, data.length);
		// Loop points count frames, not bytes, and are narrowed from long to int; a loop count of
		// -1 repeats the section until the track is stopped or paused.
		audioTrack.setLoopPoints((int) loopStartFrame, (int) loopEndFrame, -1);
		audioTrack.play();

		// An exact 0 skips the timer, which also keeps FadeTimerTask's step, which divides by the
		// fade time, off a zero divisor.
		if (fadeTime == 0.0f) {
			// フェードインなしの場合
			currentVol = vol;
			audioTrack.setStereoVolume(currentVol, currentVol);
		} else {
			// フェードインありの場合
			audioTrack.setStereoVolume(0.0f, 0.0f);
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new FadeTimerTask(audioTrack, 0, vol, fadeTime), 0L,
					100L);

		}

		// 再生状態を復元出来るように内部変数に格納しておく
		lastPlayedPath = path;
		lastPlayedLoopStartFrame = loopStartFrame;
		lastPlayedLoopEndFrame = loopEndFrame;

		LogUtiles.i(LOG_TAG, "play " + path + " end");

	}

	/**
	 * オーディオトラック停止処理
	 * 
	 * &nbsp;<BR>
	 */
	public void stop() {
		LogUtiles.i(LOG_TAG, "stop() - S");
		if (audioTrack != null) {
			try {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			} catch (final IllegalStateException e) {
				LogUtiles.e(LOG_TAG, e);
			}
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Clearing the path keeps resume() from replaying after a stop; the loop frames and
		// currentVol are left as they are.
		lastPlayedPath = null;
		LogUtiles.i(LOG_TAG, "stop() - E");
	}

	/**
	 * 転送中の音源のボリュームを設定します。<BR>
	 * 
	 * &nbsp;<BR>
	 * 
	 * @param vol ボリューム
	 */
	@Override
	public void setVolume(float vol) {
		if (audioTrack != null) {
			try {
				audioTrack.setStereoVolume(vol, vol);
			} catch (final Exception e) {
				LogUtiles.e(LOG_TAG, e);
			}
			// FadeTimerTask reads and writes this same field, so a call during a fade moves the
			// point the next step starts from; the field is updated even when setStereoVolume
			// throws.
			currentVol = vol;
		}
	}

	/**
	 * 再生しているかどうかを返します。<BR>
	 * 
	 * &nbsp;<BR>
	 * 
	 * @return 再生中の場合はtrue、それ以外の場合はfalse。
	 */
	@Override
	public boolean isPlaying() {
		return audioTrack != null;
	}

	/**
	 * 指定したフェードタイムで、サウンドエンジンを停止します。<BR>
	 * 
	 * &nbsp;<BR>
	 * 
	 * @param fadeTime フェードタイム
	 */
	@Override
	public void stopWithFadeOut(float fadeTime) {
		LogUtiles.i(LOG_TAG, "stopWithFadeOut() - S");
		if (isPlaying()) {
			if (timer != null) {
				timer.cancel();
			}
			// The path is cleared before the fade starts, so once the fade-out has released the
			// track, resume() finds neither a track nor a path and does nothing.
			lastPlayedPath = null;
			timer = new Timer();
			timer.schedule(new FadeTimerTask(audioTrack, currentVol, 0.0f,
					fadeTime), 0L, 100L);
			LogUtiles.i(LOG_TAG, "stopWithFadeOut() - E");
		}
	}

	/**
	 * 音源の再開処理<BR>
	 * 
	 * &nbsp;<BR>
	 */
	@Override
	public void resume() {
		LogUtiles.i(LOG_TAG, "resume begin");
		LogUtiles.d(LOG_TAG, "  resume audioTrack = " + audioTrack);
		LogUtiles.d(LOG_TAG, "  resume lastPlayedPath = " + lastPlayedPath);
		LogUtiles.d(LOG_TAG, "  resume currentVol = " + currentVol);
		LogUtiles
				.d(LOG_TAG, "  resume lastPlayedLoopStartFrame = "
						+ lastPlayedLoopStartFrame);
		LogUtiles.d(LOG_TAG, "  resume lastPlayedLoopEndFrame = "
				+ lastPlayedLoopEndFrame);

		// オーディオトラックが残っていれば再開し、なければ最後に再生した音楽を再生し直す
		if (audioTrack != null) {
			audioTrack.play();
		} else if (lastPlayedPath != null) {
			// With no track, as after a restore from a Bundle, the loop starts again from the
			// saved path at currentVol with a fade time of 0 and the saved loop frames.
			play(lastPlayedPath, currentVol, 0.0f, lastPlayedLoopStartFrame,
					lastPlayedLoopEndFrame);
		}
		LogUtiles.i(LOG_TAG, "resume end");
	}

	/**
	 * 音源の一時停止処理<BR>
	 * 
	 * &nbsp;<BR>
	 */
	@Override
	public void pause() {
		LogUtiles.d(LOG_TAG, "pause()");

		if (audioTrack != null) {
			try {
				audioTrack.pause();
			} catch (final Exception e) {
				LogUtiles.e(LOG_TAG, e);
			}
		}

	}

	/**
	 * 状態保存処理<BR>
	 * 
	 * &nbsp;<BR>
	 * 
	 * @param outState
	 */
	@Override
	public void saveInstanceState(Bundle outState) {
		// 復帰時に再生させるため、 lastPlayedPathを退避しておく
		outState.putString("soundEngine5_lastPlayedPath", lastPlayedPath);
		outState.putFloat("soundEngine5_currentVol", currentVol);
		outState.putLong("soundEngine5_lastPlayedLoopStartFrame",
				lastPlayedLoopStartFrame);
		outState.putLong("soundEngine5_lastPlayedLoopEndFrame",
				lastPlayedLoopEndFrame);

		LogUtiles.i(LOG_TAG, "soundEngine(5) saved");

	}

	/**
	 * 状態復元処理<BR>
	 * 
	 * &nbsp;<BR>
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		// Only fields are set here and no track is built; sound comes back on the next resume(). A
		// missing key gives a null path, so resume() then stays silent.
		lastPlayedPath = savedInstanceState.getString("soundEngine5_lastPlayedPath");
		currentVol = savedInstanceState.getFloat("soundEngine5_currentVol", 0.0f);
		lastPlayedLoopStartFrame = savedInstanceState.getLong(
				"soundEngine5_lastPlayedLoopStartFrame", 0);
		lastPlayedLoopEndFrame = savedInstanceState.getLong("soundEngine5_lastPlayedLoopEndFrame",
				0);

		LogUtiles.i(LOG_TAG, "soundEngine(5) restored");
	}

	/**
	 * フェード処理実装用 タイマ クラス<BR>
	 * 
	 * &nbsp;<BR>
	 */
	private class FadeTimerTask extends TimerTask {
		/** 開始ボリューム値 */
		private final float initialVol;
		/** 最終ボリューム値 */
		private final float finalVol;
		/** フェード所要時間 */
		private final float duration;
		/** 再生中のオーディオトラック */
		private final AudioTrack audioTrack;

		public FadeTimerTask(AudioTrack audioTrack, float initialVol,
				float finalVol, float duration) {
			this.audioTrack = audioTrack;
			this.initialVol = initialVol;
			this.finalVol = finalVol;
			this.duration = duration;

			currentVol = initialVol;
			audioTrack.setStereoVolume(currentVol, currentVol);

		}

		@Override
		public void run() {

			// Each tick locks the track, and the state checks skip the tick while the track is
			// paused or not initialized, so a fade holds its volume during a pause and continues
			// after resume().
			synchronized (audioTrack) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED
						&& audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					// Example: a fade-in from 0 to 0.8 over 2 s adds 0.8 / 20 = 0.04 per tick and
					// reaches 0.8 on the 20th tick, about 2 s in; a fade-out from 0.5 over 1 s
					// subtracts 0.05 per tick.
					try {
						// 音量を100ms毎に更新
						// フェード所要時間(sec) × 10 回の更新で最終ボリュームに到達する
						currentVol = currentVol
								+ (finalVol - initialVol) / (duration * 10);
						// The comparison follows the fade's direction, so a step that overshoots
						// still ends the fade, and the exact finalVol is applied instead of the
						// overshot value.
						if ((initialVol < finalVol && finalVol <= currentVol)
								|| (finalVol < initialVol && currentVol <= finalVol)) {
							audioTrack.setStereoVolume(finalVol, finalVol);
							this.cancel();
							// フェードアウト完了時だけオーディオトラック停止。フェードイン完了後は
							// その音量で再生を続ける。stop() cancels the outer timer and releases the
							// track.
							if (finalVol < initialVol) {
								stop();
							}
						} else {
							audioTrack.setStereoVolume(currentVol, currentVol);
						}
					} catch (final Exception e) {
						LogUtiles.e(LOG_TAG, e);
					}
				}
			}

		}
	}

}
