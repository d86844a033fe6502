/*
 * Encrypts and decrypts whole files with AES under a key built from a string. Each operation reads
 * the entire source file into memory with readData, runs it through a Cipher in one doFinal call,
 * and then either writes the result with writeData or returns it. The String overloads only wrap
 * paths in File objects. Encrypting and decrypting must use the same key string.
 */
package jp.co.obnonix.Geten.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.obnonix.Geten.com.LogUtiles;

public class FileEncrypter
{
    //変数
    private final Key key;

    //コンストラクター
    public FileEncrypter(String keyString)
    {
        // The string's bytes in the platform default charset are cut or zero-padded to 16, giving
        // an AES-128 key: a 20-byte string keeps its first 16 bytes, a 5-byte one gets 11 zero
        // bytes appended.
        byte[] k = Arrays.copyOf(keyString.getBytes(), 16);
        key = new SecretKeySpec(k, "AES"); //AESで暗号化
    }

    /**
     * エンコード
     */
    public void encrypt(String srcFileName, String dstFileName) throws Exception
    {
        encrypt(new File(srcFileName), new File(dstFileName));
    }

    /**
     * デコード　※ファイル保存用
     */
    public void decrypt(String srcFileName, String dstFileName) throws Exception
    {
        decrypt(new File(srcFileName), new File(dstFileName));
    }

    /**
     * 暗号化（エンコード）
     */
    public void encrypt(File src, File dst) throws Exception
    {
        byte[] rawData = readData(src);

        //暗号化（エンコード）
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(rawData);

        writeData(dst, encrypted);
    }

    /*** 複合化（デコード） OutOfMemoryError があり得るので注意*/
    public byte[] decrypt(File src) throws Exception
    {
        byte[] rawData = readData(src);

        //復元（デコード）
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Input and output are both held wholly in memory, which is where the OutOfMemoryError can
        // arise.
        return cipher.doFinal(rawData);
    }

    /**
     * 複合化（デコード）
     */
    public void decrypt(File src, File dst) throws Exception
    {
        try {
            // デコードしてデータを保存
            writeData(dst, decrypt(src));
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it is wrapped to reach callers
            // that only catch Exception.
            LogUtiles.e(FileEncrypter.class.getSimpleName(), "Failed Decode=" + src.getName(), e);
            // 書けなかったことを呼び出し元に伝える
            throw new Exception("Failed Decode=" + src.getName(), e);
        }
    }

    /*** データ読み込み */
    private byte[] readData(File src) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file; each pass appends only the len bytes actually read.
            while( (len = in.read(buf)) != -1)
            {
                b.write(buf, 0, len);
            }
            return b.toByteArray();
        }finally {
            try {
                in.close();
                // Close failures are only logged, so data already read is still returned.
                b.close();
            } catch (Exception e) {
                LogUtiles.w(FileEncrypter.class.getSimpleName(), e);
            }
        }
    }

    /*** ファイル保存 */
    private void writeData(File dst, byte[] data) throws Exception
    {
        // Creates dst or truncates an existing file.
        FileOutputStream out = new FileOutputStream(dst);
        try
        {
            ByteArrayInputStream b = new ByteArrayInputStream(data);
            byte[] buf = new byte[1024];
            int len;
            while( (len = b.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
        }
        finally
        {
            // Failures from flush or close are ignored.
            try {
                out.flush();
                out.close();
            } catch (Exception e){
            }
        }
    }
}
