/*
 * Plays sound through SoundEngineNativeHelper with a Geten whose mount path is a temporary folder
 * holding encrypted fixture MP3s and one plain voice file. Hooks installed in setUp collect every
 * ShadowMediaPlayer created into players and record every AudioTrack write in tracks, so a test
 * can tell MediaPlayer engines from decoded AudioTrack ones. Fades and loop seeks are checked with
 * real sleeps next to main-looper clock advances, which is why their timing assertions use ranges.
 * Native callbacks are read from TestSupport.NATIVE_CALLS, which start() empties just before
 * postCreate.
 */
package jp.co.obnonix.Geten;

import static jp.co.obnonix.Geten.TestSupport.NATIVE_CALLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.SoundEngine;
import jp.co.obnonix.Geten.com.SoundEngineNativeHelper;
import jp.co.obnonix.Geten.util.FileEncrypter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * ネイティブ（ゲーム本体）が呼ぶように SoundEngineNativeHelper を通して鳴らす。
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Relative resource paths; setUp writes a fixture at each under the mount root, and the helper
	 * resolves them against the mount path given to Geten.
	 */
	private static final String BGM = "sound/bgm/bgm01.mp3";
	private static final String LOOP_SE = "sound/se/loop01.mp3";
	private static final String VOICE = "sound/voice/chrono/v01.mp3";

	@Rule
	public TemporaryFolder mount = new TemporaryFolder();

	/**
	 * Every MediaPlayer shadow created during the test, in creation order; lastPlayer returns the
	 * newest.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/** AudioTrack に書かれたバイト数 */
	private final Map<AudioTrack, Integer> tracks = new LinkedHashMap<AudioTrack, Integer>();
	private ActivityController<Geten> geten;

	@Before
	public void setUp() throws Exception {
		// 端末のデコーダの代わり: どのファイルも 20 秒の音声
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		// The listeners are registered before the activity starts, so players and tracks made
		// during start and restore are captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.put(track, data.length));
		// The BGM, loop and mono fixtures are encrypted with ConstantDefine.ENCRYPT_KEY while the
		// voice is copied unchanged, so the engines are exercised on both forms.
		final FileEncrypter encrypter = new FileEncrypter(ConstantDefine.ENCRYPT_KEY);
		encrypter.encrypt(new File(CodecTest.mp3("stereo")), resource(BGM));
		encrypter.encrypt(new File(CodecTest.mp3("stereo")), resource(LOOP_SE));
		encrypter.encrypt(new File(CodecTest.mp3("mono")), resource("sound/se/mono.mp3"));
		Files.copy(new File(CodecTest.mp3("voice")).toPath(), resource(VOICE).toPath());
		geten = start(null);
	}

	private File resource(String path) {
		final File file = new File(mount.getRoot(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	private ActivityController<Geten> start(Bundle saved) {
		final Intent intent = new Intent(TestSupport.app(), Geten.class).putExtra("ObbMountPath", mount.getRoot().getPath() + "/");
		final ActivityController<Geten> controller = Robolectric.buildActivity(Geten.class, intent).create(saved).start();
		// Saved state is restored between start and postCreate, and only when there is any.
		if (saved != null) {
			controller.restoreInstanceState(saved);
		}
		// Cleared after create and restore but before postCreate and resume, so calls made in
		// those last steps are still recorded.
		NATIVE_CALLS.clear();
		return controller.postCreate(saved).resume().visible();
	}

	private ShadowMediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	private static int tempFiles() {
		// Counts files with the _temp prefix in the JVM temp directory; comparing the count before
		// and after play shows whether decrypting left a file there.
		final String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("_temp"));
		return names.length;
	}

	@Test
	public void bgmPlaysTheDecryptedFileClampedAndStopsWithAFadeOut() throws Exception {
		final int temps = tempFiles();
		// A volume of 1.5 is clamped to 1.0 on the player.
		SoundEngineNativeHelper.playSoundMusic(0, BGM, 1.5f, 0, "0", "0", true, false);
		assertTrue(SoundEngineNativeHelper.isSoundPlaying(0));
		assertEquals(1f, lastPlayer().getLeftVolume(), 0);
		assertEquals(temps, tempFiles());

		// The 0.5 s fade-out is checked with a real sleep of 1200 ms, well past its end, before
		// type 0 must report stopped.
		SoundEngineNativeHelper.stopSoundWithFadeTime(0, 0.5f);
		Thread.sleep(1200);
		assertFalse(SoundEngineNativeHelper.isSoundPlaying(0));

		final int created = players.size();
		// A missing file opens no player and leaves the engine idle; the unchanged player count
		// proves nothing was opened.
		SoundEngineNativeHelper.playSoundMusic(0, "sound/bgm/none.mp3", 1f, 0, "0", "0", false, false);
		assertFalse(SoundEngineNativeHelper.isSoundPlaying(0));
		assertEquals(created, players.size());
	}

	@Test
	public void stoppingTypeOneAtOnceStopsAndReleasesItsPlainSound() {
		// Without loop or decode flags type 1 plays through a MediaPlayer, and stopping with fade
		// 0 releases it at once, leaving the shadow in END.
		SoundEngineNativeHelper.playSoundMusic(1, BGM, 1f, 0, "0", "0", false, false);
		final ShadowMediaPlayer plain = lastPlayer();
		SoundEngineNativeHelper.stopSoundWithFadeTime(1, 0);
		assertFalse(SoundEngineNativeHelper.isSoundPlaying(1));
		assertEquals(ShadowMediaPlayer.State.END, plain.getState());

		// ループ指定だけの再生もループする
		final SoundEngine engine = new SoundEngine(geten.get(), 0);
		engine.play(new File(mount.getRoot(), BGM).getPath(), true);
		assertTrue(engine.isLooping());
	}

	@Test
	public void fadeInReachesItsVolumeAfterFadeTimeSeconds() throws Exception {
		// Fading to 0.5 over 2 s: a linear ramp would sit at 0.25 after 1 s, and the 0.15 to 0.4
		// range allows for timer jitter; after 3 s in all the fade is over and the volume is
		// exactly 0.5.
		SoundEngineNativeHelper.playSoundMusic(0, BGM, 0.5f, 2.0f, "0", "0", false, false);
		Thread.sleep(1000);
		final float halfway = lastPlayer().getLeftVolume();
		assertTrue("halfway " + halfway, 0.15f < halfway && halfway < 0.4f);
		Thread.sleep(2000);
		assertEquals(0.5f, lastPlayer().getLeftVolume(), 0.0001f);
	}

	@Test
	public void loopFramesSeekBackToTheLoopStart() throws Exception {
		// Loop points are frame counts at 44100 per second, as the assertions show: 441000 ends
		// the loop at 10000 ms and 44100 restarts it at 1000 ms.
		SoundEngineNativeHelper.playSoundMusic(3, BGM, 1f, 0, "44100", "441000", true, false);
		final ShadowMediaPlayer player = lastPlayer();
		// The main-looper clock drives the shadow player's position, and the short real sleep
		// gives background work time to run; the player must reach 9900 ms without having looped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		Thread.sleep(100);
		assertTrue(player.getCurrentPositionRaw() >= 9900);

		// 150 ms more passes the 10000 ms end; the loop polls up to 100 times, 20 ms apart, until
		// the seek shows, then expects a position just after the 1000 ms start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		for (int i = 0; i < 100 && player.getCurrentPositionRaw() >= 10000; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		final int position = player.getCurrentPositionRaw();
		assertTrue("position " + position, 1000 <= position && position < 1200);
	}

	@Test
	public void pauseAndResumeTouchOnlyThatTypesEngines() {
		// Types 0 and 3 play through MediaPlayers while type 1 with decode on writes to an
		// AudioTrack, the only track recorded here.
		SoundEngineNativeHelper.playSoundMusic(0, BGM, 1f, 0, "0", "0", false, false);
		final ShadowMediaPlayer bgm = lastPlayer();
		SoundEngineNativeHelper.playSoundMusic(3, BGM, 1f, 0, "0", "0", false, false);
		SoundEngineNativeHelper.playSoundMusic(1, LOOP_SE, 1f, 0, "0", "44100", true, true);
		final AudioTrack loop = new ArrayList<AudioTrack>(tracks.keySet()).get(0);

		// Pausing type 0 pauses only its player; type 3 and the type 1 track keep playing, and
		// resume is per type as well.
		SoundEngineNativeHelper.pauseSoundMusic(0);
		assertEquals(ShadowMediaPlayer.State.PAUSED, bgm.getState());
		assertTrue(SoundEngineNativeHelper.isSoundPlaying(3));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, loop.getPlayState());

		SoundEngineNativeHelper.pauseSoundMusic(1);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, loop.getPlayState());
		SoundEngineNativeHelper.resumeSoundMusic(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, bgm.getState());
		SoundEngineNativeHelper.resumeSoundMusic(1);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, loop.getPlayState());
	}

	@Test
	public void loopSoundIsDecodedAndKeepsPlayingAfterItsFadeIn() throws Exception {
		// With decode on, the loop fixture goes to an AudioTrack, which must be written more than
		// 44100 × 4 = 176400 bytes.
		SoundEngineNativeHelper.playSoundMusic(1, LOOP_SE, 0.8f, 0.5f, "0", "44100", true, true);
		final AudioTrack loop = new ArrayList<AudioTrack>(tracks.keySet()).get(0);
		assertTrue(tracks.get(loop) > 44100 * 4);
		// One second covers the 0.5 s fade-in, after which the track must still be playing rather
		// than stopped.
		Thread.sleep(1000);
		assertTrue(SoundEngineNativeHelper.isSoundPlaying(1));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, loop.getPlayState());

		// The volume set on type 1 is what onSaveInstanceState stores, read back under the key
		// soundEngine5_currentVol.
		SoundEngineNativeHelper.setSoundVolume(1, 0.3f);
		final Bundle state = new Bundle();
		SoundEngineNativeHelper.onSaveInstanceState(state);
		assertEquals(0.3f, state.getFloat("soundEngine5_currentVol"), 0);

		// The 0.3 s fade-out ends well within the 1 s sleep.
		SoundEngineNativeHelper.stopSoundWithFadeTime(1, 0.3f);
		Thread.sleep(1000);
		assertFalse(SoundEngineNativeHelper.isSoundPlaying(1));
	}

	@Test
	public void voiceTellsNativeItsStartAndItsEnd() throws Exception {
		// Starting a voice reports soundInToSound(2) at once, before any looper work.
		SoundEngineNativeHelper.playSoundMusic(2, VOICE, 1f, 0, "0", "0", false, false);
		assertEquals(Arrays.asList("soundInToSound(2)"), NATIVE_CALLS);

		// 端末が終了マーカーに達したことを知らせる
		final AudioTrack voice = new ArrayList<AudioTrack>(tracks.keySet()).get(0);
		// postEventFromNative is a static AudioTrack method reached by reflection and called with
		// a weak reference to the voice track; draining the main looper lets the posted event
		// reach the engine, which reports the end and stops.
		final Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
				int.class, int.class, Object.class);
		post.setAccessible(true);
		post.invoke(null, new WeakReference<AudioTrack>(voice), 3, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("soundInToSound(2)", "soundDidFinishPlaying(2)"), NATIVE_CALLS);
		assertFalse(SoundEngineNativeHelper.isSoundPlaying(2));

		NATIVE_CALLS.clear();
		// Pausing a voice also reports it as finished, so native sees the same two calls as for a
		// natural end.
		SoundEngineNativeHelper.playSoundMusic(2, VOICE, 1f, 0, "0", "0", false, false);
		SoundEngineNativeHelper.pauseSoundMusic(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("soundInToSound(2)", "soundDidFinishPlaying(2)"), NATIVE_CALLS);
	}

	@Test
	public void restoredEnginesPlayTheirOwnLastSounds() {
		// The BGM plays 3000 ms on the looper clock before the save, so its position can be
		// compared after restore.
		SoundEngineNativeHelper.playSoundMusic(0, BGM, 0.7f, 0, "0", "0", false, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		SoundEngineNativeHelper.playSoundMusic(1, LOOP_SE, 1f, 0, "0", "44100", true, true);
		SoundEngineNativeHelper.playSoundMusic(2, VOICE, 1f, 0, "0", "0", false, false);
		// tracks keeps the order of each track's first write, so the loop is at index 0 and the
		// voice at index 1.
		final int voiceBytes = new ArrayList<Integer>(tracks.values()).get(1);
		final int loopBytes = new ArrayList<Integer>(tracks.values()).get(0);

		final Bundle saved = new Bundle();
		// The activity is torn down after saving; players keeps its old entries and tracks is
		// emptied, so only tracks made by the restore are recorded.
		geten.pause().saveInstanceState(saved).stop().destroy();
		final int created = players.size();
		tracks.clear();
		start(saved);

		// Restore makes exactly one new MediaPlayer for the BGM at its saved volume and near its
		// saved position, and rebuilds the voice and loop tracks with the same byte counts, the
		// voice now first.
		assertTrue(SoundEngineNativeHelper.isSoundPlaying(0));
		assertEquals(created + 1, players.size());
		assertEquals(0.7f, lastPlayer().getLeftVolume(), 0.0001f);
		// 一時停止した位置から続ける
		assertEquals(3000, lastPlayer().getCurrentPositionRaw(), 100);
		assertEquals(Arrays.asList(voiceBytes, loopBytes), new ArrayList<Integer>(tracks.values()));
	}

	@Test
	public void failuresReportTheSoundAsFinished() {
		// Each bad request reports soundDidFinishPlaying for its type, in call order: a
		// non-numeric loop start, type 7, and decoding the mono fixture for loop playback.
		SoundEngineNativeHelper.playSoundMusic(0, BGM, 1f, 0, "abc", "0", false, false);
		SoundEngineNativeHelper.playSoundMusic(7, BGM, 1f, 0, "0", "0", false, false);
		SoundEngineNativeHelper.playSoundMusic(1, "sound/se/mono.mp3", 1f, 0, "0", "44100", true, true);
		assertEquals(Arrays.asList("soundDidFinishPlaying(0)", "soundDidFinishPlaying(7)", "soundDidFinishPlaying(1)"),
				NATIVE_CALLS);
	}
}
