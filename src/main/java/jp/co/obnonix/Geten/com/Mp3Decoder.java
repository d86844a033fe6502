/*
 * Decodes mp3 audio into raw 16-bit little-endian stereo PCM bytes with the JLayer library,
 * keeping only a time window of the track. The path overload opens a file stream and passes it to
 * the stream overload. That overload reads frames one by one and sums their durations. It skips
 * frames that end before startMs and stops once the sum reaches startMs + maxMsec, closing the
 * input stream in every case.
 */
package jp.co.obnonix.Geten.com;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Decoder {
    /** ログタグ */
    private static final String LOG_TAG = Mp3Decoder.class.getSimpleName();

    /**
     * MP3ファイルを16bitステレオPCMにデコードする
     *
     * @param pathName MP3ファイルのパス
     * @param startMs デコード開始位置（ミリ秒）
     * @param maxMsec デコードする最大長（ミリ秒）
     * @return PCMデータ（失敗時はnull）
     * @throws FileNotFoundException ファイルが存在しない場合
     */
    public static byte[] decode(String pathName, int startMs, int maxMsec)
            throws FileNotFoundException {
        File file = new File(pathName);
        FileInputStream stream = new FileInputStream(file);
        // A missing file throws FileNotFoundException here, while any later decoding error yields
        // null instead.
        return decode(stream, startMs, maxMsec);
    }

    public static byte[] decode(InputStream inputStream, int startMs, int maxMsec)
            throws FileNotFoundException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);

        // Running end time of all frames read so far. It is a float because frame lengths are
        // fractional, for example about 26.12 ms for a 1152-sample frame at 44100 Hz.
        float totalMs = 0;
        boolean seeking = true;

        InputStream inStream = new BufferedInputStream(inputStream, 8 * 1024);
        try {
            Bitstream bitstream = new Bitstream(inStream);
            Decoder decoder = new Decoder();

            boolean done = false;
            while (!done) {
                Header frameHeader = bitstream.readFrame();
                if (frameHeader == null) {
                    done = true;
                } else {
                    totalMs += frameHeader.ms_per_frame();

                    // The frame whose end first reaches startMs is decoded, so the frame
                    // containing startMs is kept. With 26 ms frames and startMs 50, frame 1 (total
                    // 26) is skipped and frame 2 (total 52) is decoded.
                    if (totalMs >= startMs) {
                        seeking = false;
                    }

                    if (!seeking) {
                        // Frames skipped while seeking are only read and closed, never decoded.
                        SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader,
                                bitstream);

                        // Any frame that is not 44.1 kHz stereo aborts the call; the catch below
                        // then returns null and discards the output gathered so far.
                        if (output.getSampleFrequency() != 44100 || output.getChannelCount() != 2) {
                            throw new IllegalArgumentException("mono or non-44100 MP3 not supported");
                        }

                        // リトルエンディアンで書き出す
                        short[] pcm = output.getBuffer();
                        for (short s : pcm) {
                            // Low byte first: the sample 0x1234 is written as 0x34, then 0x12, and
                            // the 0xff masks drop sign extension from negative samples.
                            outStream.write(s & 0xff);
                            outStream.write((s >> 8) & 0xff);
                        }
                    }

                    // The end test runs after decoding, so the frame that crosses the end is kept;
                    // even maxMsec 0 yields one decoded frame.
                    if (totalMs >= (startMs + maxMsec)) {
                        done = true;
                    }
                }
                // The current frame must be closed before the next readFrame, and this happens for
                // skipped frames too.
                bitstream.closeFrame();
            }

            // If the stream ends before the window does, whatever was decoded is returned, which
            // may be an empty array.
            return outStream.toByteArray();
        } catch (Exception e) {
            LogUtiles.e(LOG_TAG, e);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                LogUtiles.e(LOG_TAG, e);
            }
        }
        // Reached only after an exception was caught above.
        return null;
    }
}
