/*
 * Drives the Geten activity under Robolectric the way game code calls it: static entry points on
 * Geten and SoundEngineNativeHelper are invoked, and their effects are read back from
 * TestSupport.NATIVE_CALLS, from the activities Geten starts, and from the views it adds. Each
 * test starts its own Geten through TestSupport.startGeten, which empties that log before setup.
 * The movie test also uses a temporary folder as the resource root and drives playback with the
 * main looper's clock.
 */
package jp.co.obnonix.Geten;

import static jp.co.obnonix.Geten.TestSupport.NATIVE_CALLS;
import static jp.co.obnonix.Geten.TestSupport.startGeten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.co.obnonix.Geten.com.SoundEngineNativeHelper;
import jp.co.obnonix.Geten.view.GetenVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GetenTest {

	@Rule
	public TemporaryFolder mount = new TemporaryFolder();

	@Test
	public void soundAndMovieCallbacksReachNative() {
		final Geten geten = startGeten("/mnt/obb/main/");

		SoundEngineNativeHelper.soundDidFinishPlaying(0);
		SoundEngineNativeHelper.soundInToSound(2);
		SoundEngineNativeHelper.soundOutOfSound(2);
		geten.movieFinish();
		Geten.reloadAlarmList();
		// Some of these calls may reach the log through the main looper, so the queue is drained
		// before comparing; the expected list keeps the exact order of the calls above.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("soundDidFinishPlaying(0)", "soundInToSound(2)", "soundOutOfSound(2)",
				"movieFinish()", "reloadAlarmList()"), NATIVE_CALLS);
	}

	@Test
	public void resourcePathIsTheSameWithOrWithoutTheTrailingSlash() {
		// getResourcePath is static, so it uses the mount path of the most recently started Geten;
		// starting a second one without the trailing slash checks that the join still yields
		// exactly one slash before "sound/bgm/a.mp3".
		startGeten("/mnt/obb/main/");
		assertEquals("/mnt/obb/main/sound/bgm/a.mp3", Geten.getResourcePath("sound/bgm/a.mp3"));
		startGeten("/mnt/obb/main");
		assertEquals("/mnt/obb/main/sound/bgm/a.mp3", Geten.getResourcePath("sound/bgm/a.mp3"));
	}

	@Test
	public void nativeCallsOpenEachScreenWithItsExtras() {
		final Geten geten = startGeten("/mnt/obb/main/");

		Geten.openBrowser("http://localhost/info.html");
		// Each static open call starts its screen from the Geten activity, and
		// getNextStartedActivity hands those intents back one at a time in start order, so each
		// check reads the intent of the call just above it.
		Intent i = shadowOf(geten).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://localhost/info.html", i.getStringExtra("load_url"));

		// The last argument travels as the "Orientation" int extra; reading it with default 0
		// means a value of 1 proves the extra was really set.
		Geten.showDialogActivity("メッセージ", "閉じる", 1);
		i = shadowOf(geten).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("メッセージ", i.getStringExtra("Message"));
		assertEquals("閉じる", i.getStringExtra("Close"));
		assertEquals(1, i.getIntExtra("Orientation", 0));

		Geten.showEditActivity("つぶやき", 1);
		i = shadowOf(geten).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("つぶやき", i.getStringExtra("Text"));
		assertEquals(1, i.getIntExtra("Orientation", 0));

		Geten.showEditTextActivity("なまえ");
		i = shadowOf(geten).getNextStartedActivity();
		assertEquals(EditTextActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("なまえ", i.getStringExtra("EditText"));

		Geten.showToastActivity("トースト", 1);
		i = shadowOf(geten).getNextStartedActivity();
		assertEquals(ToastActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("トースト", i.getStringExtra("Message"));
		assertEquals(1, i.getIntExtra("Orientation", 0));
	}

	@Test
	public void moviePlaysToItsEndThenNativeIsTold() throws Exception {
		final File movie = new File(mount.getRoot(), "movie/op.mp4");
		movie.getParentFile().mkdirs();
		// A one-byte file is enough because the media info provider fixes the duration at 1000 ms
		// for any data source; only the path has to exist under the mount root.
		Files.write(movie.toPath(), new byte[] {0});
		// 端末のデコーダの代わり: どのファイルも 1 秒の動画
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Geten geten = startGeten(mount.getRoot().getPath());
		final ViewGroup content = (ViewGroup) geten.findViewById(android.R.id.content);

		Geten.playMovie("movie/op.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		// The video view is read as the last child of the content view after the looper is
		// drained, so it must be the newest view added there.
		final GetenVideoView video = (GetenVideoView) content.getChildAt(content.getChildCount() - 1);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		// Robolectric's fake holder does not create a surface on its own, so the test tells every
		// registered callback that the surface exists, as a device would once the view is
		// attached.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Halfway through the 1000 ms movie the position has moved and the view is still on top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(video.getCurrentPosition() > 0);
		assertEquals(video, content.getChildAt(content.getChildCount() - 1));

		// A further second takes the clock to 1500 ms, past the end, so the view has been removed
		// and movieFinish() is the only native call logged since startGeten cleared the log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-1, content.indexOfChild(video));
		assertEquals(Arrays.asList("movieFinish()"), NATIVE_CALLS);
	}
}
