/*
 * Plays one decoded clip once as a static, stereo, 16-bit, 44.1 kHz AudioTrack and reports its
 * progress as type 2 through SoundEngineNativeHelper on the Geten activity's GL thread. A position
 * listener samples the decoded bytes every 2205 frames (50 ms) to report changes between
 * near-silence and sound. A marker 50 ms before the end stops the engine and reports that playback
 * has finished. pause() releases the track and sets pauseFlg, so resume() replays the clip from
 * its start through play(). stop() clears lastPlayedPath, so a stopped or finished clip is not
 * replayed.
 */
package jp.co.obnonix.Geten.com;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

import jp.co.obnonix.Geten.Geten;

public class SoundEngineForVoice extends AbsSoundEngine {
	private static final String LOG_TAG =
			SoundEngineForVoice.class.getSimpleName();

	private static final int SAMPLE_RATE_44100 = 44100;

	private final Geten geten;
	private AudioTrack audioTrack;
	private float currentVol;
	private boolean pauseFlg;
	private String lastPlayedPath;

	public SoundEngineForVoice(final Geten geten) {
		this.geten = geten;
	}

	private void runOnGLThread(Runnable r) {
		geten.runOnGLThread(r);
	}

	@Override
	public void play(String path, float vol, float fadeTime, long loopStartFrame, long loopEndFrame, boolean loop, boolean buffer) {
		stop();
		LogUtiles.i(LOG_TAG, "play path = " + path + " begin");
		LogUtiles.d(LOG_TAG, "play vol = " + vol);
		LogUtiles.d(LOG_TAG, "play fadeTime = " + fadeTime);

		// The path is stored before decoding, so a failed decode, or a play() that arrives while
		// paused, still leaves it for resume() to retry.
		lastPlayedPath = path;
		final byte data[];
		try {
			// 暗号化されたファイルは復号したものをデコードする
			final File decoded = decode(new File(path));
			if (decoded == null) {
				return;
			}
			data = Mp3Decoder.decode(decoded.getAbsolutePath(), 0, 20000);
			deleteTemp(decoded);
		} catch (final FileNotFoundException e) {
			LogUtiles.e(LOG_TAG, e);
			return;
		}

		// ポーズ指定されていなければ、サウンドを再生
		if (!pauseFlg) {
			// サウンドの再生処理
			final int len = data.length;
			// 8bit のとき : バッファサイズの 1/2 のサウンドデータが転送される
			// 16bit のとき : バッファサイズの 1/4 のサウンドデータが転送される
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_44100,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, len, AudioTrack.MODE_STATIC);

			audioTrack.write(data, 0, len);
			// A frame is 4 bytes, and 44100 * 16 / 8 / 40 = 2205 frames is 50 ms; a 441000-byte
			// clip has 110250 frames, so the marker is set at frame 108045, 50 ms before the end.
			audioTrack.setNotificationMarkerPosition(len / (2 * 2) - SAMPLE_RATE_44100 * 16 / 8 / 40);
			audioTrack.setPositionNotificationPeriod(SAMPLE_RATE_44100 * 16 / 8 / 40);

			audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				// i counts periodic callbacks, so the sampled frame is i * 2205; outOf and inTo
				// let each callback below fire once per change of state rather than on every
				// sample.
				int i = 0;
				private boolean outOf = false;
				private boolean inTo = false;
				@Override
				public void onPeriodicNotification(AudioTrack track) {
					int position = i++ * (SAMPLE_RATE_44100 * 16 / 8 / 40);
					if(position < len) {
						// Only the first two bytes of the sampled frame are checked, and both
						// lying within -5..5 counts as near-silence.
						if (-5 <= data[position * 2 * 2] && data[position * 2 * 2] <= 5 && 
							-5 <= data[position * 2 * 2 + 1] && data[position * 2 * 2 + 1] <= 5) {
							
							// sound is out
							outOf = false;
							if(!inTo) {
								inTo = true;
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										SoundEngineNativeHelper.soundOutOfSound(2);
									}
								});
							}

						} else {
							inTo = false;
							if(!outOf) {
								outOf = true;
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										SoundEngineNativeHelper.soundInToSound(2);
									}
								});
							}
						}						
					}

				}
				@Override
				public void onMarkerReached(AudioTrack track) {
					LogUtiles.i(LOG_TAG, "再生完了");
					// A track that is no longer playing is skipped; otherwise stop() releases it
					// and clears the path, so resume() will not replay a finished clip.
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						track.stop();
						SoundEngineForVoice.this.stop();
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								SoundEngineNativeHelper.soundDidFinishPlaying(2);
							}
						});
					}
				}
			}) ;
			
			audioTrack.play();

			// Unlike the listener's callbacks, this start report is made directly on the calling
			// thread rather than posted to the GL thread.
			SoundEngineNativeHelper.soundInToSound(2);
			currentVol = vol;
			audioTrack.setStereoVolume(currentVol, currentVol);

		LogUtiles.i(LOG_TAG, "play " + path + " end");
		}
	}

	/**
	 * オーディオトラック停止処理
	 * 
	 * &nbsp;<BR>
	 */
	public void stop() {
		LogUtiles.d(LOG_TAG, "stop()");
		if (audioTrack != null) {
			try {
				audioTrack.stop();
				audioTrack.release();
			} catch (IllegalStateException e) {
				// pause() で解放済みのトラックも、ここで手放す
				LogUtiles.e(LOG_TAG, e);
			} finally {
				audioTrack = null;
			}
		}
		lastPlayedPath = null;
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
		// The fade time is ignored and the voice stops at once.
		if(isPlaying()) {
			stop();
		}
	}

	/**
	 * 音源の再開処理<BR>
	 * 
	 * &nbsp;<BR>
	 */
	@Override
	public void resume() {
		LogUtiles.i(LOG_TAG, "resume() - START");
		LogUtiles.d(LOG_TAG, "  resume audioTrack = " + audioTrack);
		LogUtiles.d(LOG_TAG, "  resume lastPlayedPath = " + lastPlayedPath);
		LogUtiles.d(LOG_TAG, "  resume currentVol = " + currentVol);
		pauseFlg = false;

		// pause時に release()されてたとしても、最後に再生した音楽があれば再開する
		if (lastPlayedPath != null) {
			// Because pause() released the track, the clip restarts from its first frame at the
			// saved volume; the stop() inside play() meets the released track in its catch and
			// finally blocks.
			play(lastPlayedPath, currentVol, 0.0f, 0, 0);
		}
		LogUtiles.i(LOG_TAG, "resume() - END");
	}

	/**
	 * 音源の一時停止処理<BR>
	 * 
	 * &nbsp;<BR>
	 */
	@Override
	public void pause() {
		LogUtiles.d(LOG_TAG, "pause()");
		// pause指定にする
		pauseFlg = true;
		if (audioTrack != null) {
			try {
				audioTrack.pause();
				audioTrack.flush();
				// The field still refers to the released track, so isPlaying() returns true until
				// stop() or the next play() replaces it.
				audioTrack.release();
				
				
				// ポーズ時も再生終了を通知する
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SoundEngineNativeHelper.soundDidFinishPlaying(2);
					}
				});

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
		outState.putString("soundEngine2_lastPlayedPath", lastPlayedPath);
		outState.putFloat("soundEngine2_currentVol", currentVol);

		LogUtiles.i(LOG_TAG, "soundEngine(2) saved");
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
		// Only the path and volume come back; pauseFlg is not part of the Bundle.
		lastPlayedPath = savedInstanceState.getString("soundEngine2_lastPlayedPath");
		currentVol = savedInstanceState.getFloat("soundEngine2_currentVol", 0.0f);

		LogUtiles.i(LOG_TAG, "soundEngine(2) restored");
	}
}
