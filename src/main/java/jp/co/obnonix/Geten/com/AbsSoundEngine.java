/*
 * Base class for sound players: subclasses supply playback, pause, resume, volume, fade-out and
 * state save/restore, and the shorter play overloads fill in zero loop points and false flags. The
 * decode helper turns a stored mp3 into a playable file, either the original or a decrypted
 * temporary copy. deleteTemp removes that copy afterwards. Both use the same path test, so a file
 * from decode can always be handed to deleteTemp once playback ends.
 */
package jp.co.obnonix.Geten.com;

import android.os.Bundle;

import java.io.File;

import jp.co.obnonix.Geten.util.FileEncrypter;

public abstract class AbsSoundEngine {

    /** ログタグ */
    private static final String LOG_TAG = AbsSoundEngine.class.getSimpleName();

    /** 暗号化対応 */
    private FileEncrypter decoder;

    public abstract void play(String filePath, float vol, float fade,
            long loopStartValue, long loopEndValue, boolean loopFlag,
            boolean allowMixing);

    public void play(String filePath, float vol, float fade, long loopStartValue,
            long loopEndValue) {
        // Loop points are passed through, but loopFlag and allowMixing are forced to false.
        play(filePath, vol, fade, loopStartValue, loopEndValue, false, false);
    }

    public void play(String filePath, float vol, float fade) {
        // With both loop points at 0 and loopFlag false, the file plays once.
        play(filePath, vol, fade, 0, 0, false, false);
    }

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void resume();

    public abstract void setVolume(float vol);

    public abstract void stopWithFadeOut(float fade);

    public abstract void saveInstanceState(Bundle outState);

    public abstract void restoreInstanceState(Bundle inState);

    /**
     * mp3ファイルを復号化する
     * 
     * @param orig 元のファイル
     * @return 復号したファイル（復号不要の場合は元のファイル、失敗時はnull）
     */
    protected File decode(File orig) {
        LogUtiles.i(LOG_TAG, "decode " + orig.getAbsolutePath());
        File decrypte = null;
        // 復号化不要ファイルの場合
        if (orig.getAbsolutePath().contains("sound/voice/chrono")
                || orig.getAbsolutePath().contains("sound/sesy")) {
            // Files under these two folders are stored unencrypted, so the original is returned as
            // is and deleteTemp will leave it alone.
            decrypte = orig;
        } else {
            try {
                // The temp file is created before decryption so that the catch block can delete a
                // partly written output.
                decrypte = File.createTempFile("_temp", ConstantDefine.EXTENSION_MP3);
                // The decrypter is created on first use and reused by later calls on this engine.
                if (decoder == null) {
                    decoder = new FileEncrypter(ConstantDefine.ENCRYPT_KEY);
                }
                decoder.decrypt(orig, decrypte);
            } catch (Exception e) {
                LogUtiles.e(LOG_TAG, e);
                // 作成済みの一時ファイルは消す
                if (decrypte != null) {
                    decrypte.delete();
                }
                // Null tells the caller that decryption failed, so callers must check for it
                // before playing.
                decrypte = null;
            }
        }
        return decrypte;
    }

    /**
     * 復号したファイルを削除する
     * 
     * @param file 削除するファイル
     */
    protected void deleteTemp(File file) {
        // Same folder test as decode, so only temporary copies are deleted and original assets are
        // never touched.
        if (!file.getAbsolutePath().contains("sound/voice/chrono")
                && !file.getAbsolutePath().contains("sound/sesy")
                && file.exists()) {
            file.delete();
        }
    }
}
