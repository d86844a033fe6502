/*
 * Robolectric tests for Mp3Decoder and FileEncrypter. The decoder must turn a stereo 44,100 Hz MP3
 * into 16-bit little-endian PCM between two millisecond positions, return null for mono or other
 * sample rates, and throw when the file is missing. The encrypter must change the bytes and
 * restore them exactly with the same key, through both of its decrypt forms. Sizes are compared
 * within one MP3 frame of the expected length.
 */
package jp.co.obnonix.Geten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.Mp3Decoder;
import jp.co.obnonix.Geten.util.FileEncrypter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	/** 1 秒分の 16bit ステレオ 44100Hz */
	private static final int ONE_SECOND = 44100 * 2 * 2;

	/** MP3 の 1 フレーム分 */
	private static final int ONE_FRAME = 1152 * 2 * 2;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static String mp3(String name) {
		return new File("src/test/resources/mp3/" + name + ".mp3").getAbsolutePath();
	}

	@Test
	public void decodesStereo44100ToLittleEndianPcmFromTheStartPoint() throws Exception {
		final byte[] oneSecond = Mp3Decoder.decode(mp3("stereo"), 0, 1000);
		assertTrue(Math.abs(oneSecond.length - ONE_SECOND) <= ONE_FRAME);

		// 1000ms から読むと、最後まで読んだものより 1 秒分ほど短い
		final byte[] all = Mp3Decoder.decode(mp3("stereo"), 0, 10000);
		final byte[] rest = Mp3Decoder.decode(mp3("stereo"), 1000, 10000);
		assertTrue(Math.abs(all.length - rest.length - ONE_SECOND) <= ONE_FRAME);

		// 440Hz の正弦波: リトルエンディアンで読んだ振幅が元の 12000 付近に届く
		int peak = 0;
		for (int i = 0; i < oneSecond.length; i += 2) {
			// The low byte is masked and the high byte shifted, keeping its sign through the short
			// cast. For example, bytes 0xE0, 0x2E give 0x2EE0 = 12000.
			peak = Math.max(peak, Math.abs((short) ((oneSecond[i] & 0xff) | (oneSecond[i + 1] << 8))));
		}
		assertTrue(peak > 9000 && peak < 16000);
	}

	@Test
	public void monoOrOtherRatesGiveNullAndAMissingFileThrows() throws Exception {
		// An unsupported format returns null instead of throwing; only a missing file throws
		// FileNotFoundException.
		assertNull(Mp3Decoder.decode(mp3("mono"), 0, 1000));
		assertNull(Mp3Decoder.decode(mp3("r22050"), 0, 1000));
		try {
			Mp3Decoder.decode(mp3("none"), 0, 1000);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void encryptedFileComesBackByteForByteWithTheSameKeyOnly() throws Exception {
		final File plain = new File(mp3("voice"));
		final File encrypted = folder.newFile("voice.enc");
		final File decrypted = folder.newFile("voice.dec");
		final FileEncrypter encrypter = new FileEncrypter(ConstantDefine.ENCRYPT_KEY);
		encrypter.encrypt(plain.getPath(), encrypted.getPath());
		final byte[] original = Files.readAllBytes(plain.toPath());
		assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));

		assertArrayEquals(original, encrypter.decrypt(encrypted));
		encrypter.decrypt(encrypted.getPath(), decrypted.getPath());
		assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));

		try {
			// Decrypting with a different key of the same length fails with BadPaddingException
			// rather than returning wrong bytes.
			new FileEncrypter("WRONG_KEY_012345").decrypt(encrypted);
			fail();
		} catch (BadPaddingException expected) {
		}
	}
}
