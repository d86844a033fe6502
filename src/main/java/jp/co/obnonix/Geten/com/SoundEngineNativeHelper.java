/*
 * Static front end that routes sound commands by integer type to five engines built in init() and
 * passes engine events back to one SoundListener. Type 0 maps to soundEngine1, type 3 to
 * soundEngine4, and type 2 to the voice engine. Type 1 maps to soundEngine2 plus the loop engine;
 * play picks the loop engine only when loop and buffer are both true, while pause, resume, volume,
 * the playing check and stop reach both. The per-type commands catch Throwable and log it rather
 * than throw. init() must run first, since every field is null until then.
 */
package jp.co.obnonix.Geten.com;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnonix.Geten.Geten;
import jp.co.obnonix.Geten.SoundListener;

public class SoundEngineNativeHelper {
	private static final String LOG_TAG = SoundEngineNativeHelper.class.getSimpleName();

	private static SoundListener mListener;

	private static AbsSoundEngine soundEngine1;
	private static AbsSoundEngine soundEngine2;
	private static AbsSoundEngine soundEngine3;
	private static AbsSoundEngine soundEngine4;
	private static AbsSoundEngine soundEngine5;

	public static void init(Geten activity) {
		mListener = activity;

		soundEngine1 = new SoundEngine(activity, 0);
		soundEngine2 = new SoundEngine(activity, 1);
		soundEngine3 = new SoundEngineForVoice(activity);

		soundEngine4 = new SoundEngine(activity, 3);
		soundEngine5 = new SoundEngineForLoopSE(); // ループさせるSEの為
	}

	/**
	 * soundEngineを取得
	 * @param pType
	 * @return
	 */
	private static AbsSoundEngine getSoundEngine(int pType) {
		// Type 2 and any unknown type give null; callers either handle type 2 themselves or let
		// the null reach their catch.
		AbsSoundEngine ret = null;
		switch (pType) {
		case 0:
			ret = soundEngine1;
			break;
		case 1:
			ret = soundEngine2;
			break;
		case 3:
			ret = soundEngine4;
			break;
		default:
			break;
		}
		return ret;
	}

	public static void playSoundMusic(int pType, String path, float vol, float fadeTime, String loopStartFrame, String loopEndFrame, boolean loop, boolean buffer) {
		try {
			final String filePath = Geten.getResourcePath(path);

			LogUtiles.d(LOG_TAG, " pType:" + pType + " path:" + path +
					 " vol:" + vol + " fadeTime:" + fadeTime +
					 " loopStartFrame:" + loopStartFrame + " loopEndFrame:" + loopEndFrame +
					 " loop:" + loop + " buffer:" + buffer);

			// The frame strings are parsed only on the loop and regular paths; the voice path
			// passes zeros.
			if (pType == 1 && loop && buffer) {
				soundEngine5.play(filePath, vol, fadeTime,
						Long.parseLong(loopStartFrame),
						Long.parseLong(loopEndFrame));
			} else if (pType == 2) {
				soundEngine3.play(filePath, vol, 0,
						0,
						0);
			} else {
				getSoundEngine(pType).play(filePath, vol, fadeTime,
						Long.parseLong(loopStartFrame),
						Long.parseLong(loopEndFrame),
						loop, buffer);
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
			// Any failure, such as a NumberFormatException from a non-numeric frame string or a
			// null engine for type 4, still reports the sound as finished for that type.
			soundDidFinishPlaying(pType);
		}
	}

	public static void playWithContentsOfFile(int pType, String path, float vol, float fadeTime) {
		try {
			final String filePath = Geten.getResourcePath(path);
			// This path has no type-2 branch, so type 2 gives a null engine, which is logged
			// without a finish report.
			getSoundEngine(pType).play(filePath, vol, fadeTime);
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
	}

	/**
	 * 種類のエンジン（種類1はループ用、種類2は音声用も）を取得
	 */
	private static List<AbsSoundEngine> getSoundEngines(int pType) {
		final List<AbsSoundEngine> engines = new ArrayList<AbsSoundEngine>();
		// Type 1 yields soundEngine2 and then the loop engine, type 2 only the voice engine, and
		// an unknown type an empty list, which makes pause and resume do nothing.
		if (getSoundEngine(pType) != null) {
			engines.add(getSoundEngine(pType));
		}
		if (pType == 1) {
			engines.add(soundEngine5);
		} else if (pType == 2) {
			engines.add(soundEngine3);
		}
		return engines;
	}

	public static void pauseSoundMusic(int pType) {
		try {
			for (AbsSoundEngine engine : getSoundEngines(pType)) {
				engine.pause();
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
	}

	public static void resumeSoundMusic(int pType) {
		try {
			for (AbsSoundEngine engine : getSoundEngines(pType)) {
				engine.resume();
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
	}

	public static void setSoundVolume(int pType, float vol) {
		try {
			// The volume for type 1 reaches both the loop engine and soundEngine2.
			if (pType == 1) {
				soundEngine5.setVolume(vol);
				soundEngine2.setVolume(vol);
			} else if (pType == 2) {
				soundEngine3.setVolume(vol);
			} else {
				getSoundEngine(pType).setVolume(vol);
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
	}

	public static boolean isSoundPlaying(int pType) {
		boolean ret = false;
		try {
			if (getSoundEngine(pType) != null) {
				ret = getSoundEngine(pType).isPlaying();
			} else {
				ret = false;
			}
			// A type counts as playing if either of its engines reports a track.
			if (pType == 1) {
				if (ret == false) {
					ret = soundEngine5.isPlaying();
				}
			} else if (pType == 2) {
				if (ret == false) {
					ret = soundEngine3.isPlaying();
				}
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
		return ret;
	}

	public static void stopSoundWithFadeTime(int pType, float fadeTime) {
		LogUtiles.i(LOG_TAG, "stopSoundWithFadeTime (pType=" + pType + " fadeTime=" + fadeTime + ")");
		try {
			if (pType == 1) {
				soundEngine5.stopWithFadeOut(fadeTime);
				soundEngine2.stopWithFadeOut(fadeTime);
			} else if (pType == 2) {
				// The voice engine gets 0 whatever fade time was asked for.
				soundEngine3.stopWithFadeOut(0);
			} else {
				getSoundEngine(pType).stopWithFadeOut(fadeTime);
			}
		} catch (final Throwable e) {
			LogUtiles.e(LOG_TAG, e);
		}
	}

	public static void soundDidFinishPlaying(int pType) {
		// Engines call this from their callbacks, the voice engine by posting to the GL thread;
		// mListener is the activity passed to init().
		mListener.soundDidFinishPlaying(pType);
	}

	public static void soundInToSound(int pType) {
		mListener.soundInToSound(pType);
	}

	public static void soundOutOfSound(int pType) {
		mListener.soundOutOfSound(pType);
	}

	public static void onPause() {
		// Pauses all five engines regardless of type, and unlike the per-type commands catches
		// nothing.
		soundEngine1.pause();
		soundEngine2.pause();
		soundEngine3.pause();
		soundEngine4.pause();
		soundEngine5.pause();
	}


	public static void onResume() {
		soundEngine1.resume();
		soundEngine2.resume();
		soundEngine3.resume();
		soundEngine4.resume();
		soundEngine5.resume();
	}

	/**
	 * Each engine writes its own keys, so one Bundle holds the state of all five.
	 */
	public static void onSaveInstanceState(Bundle outState) {
		soundEngine1.saveInstanceState(outState);
		soundEngine2.saveInstanceState(outState);
		soundEngine3.saveInstanceState(outState);
		soundEngine4.saveInstanceState(outState);
		soundEngine5.saveInstanceState(outState);
	}

	public static void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only engine fields are restored; the loop and voice engines start sound again when
		// onResume() calls their resume().
		soundEngine1.restoreInstanceState(savedInstanceState);
		soundEngine2.restoreInstanceState(savedInstanceState);
		soundEngine3.restoreInstanceState(savedInstanceState);
		soundEngine4.restoreInstanceState(savedInstanceState);
		soundEngine5.restoreInstanceState(savedInstanceState);

	}

}
