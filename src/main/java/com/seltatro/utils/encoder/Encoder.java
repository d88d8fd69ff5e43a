/*
 * Turns an encrypted file back into text. The whole file is read into memory, decrypted in one AES
 * step with the key held in the class, and decoded as UTF-8. Read errors surface as IOException,
 * while a file that does not decrypt is logged and yields null.
 */
package com.seltatro.utils.encoder;

import com.seltatro.utils.logger.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads meta.data files: JSON text encrypted with AES/ECB/PKCS5Padding under {@link #KEY}. One is
 * made with {@code openssl enc -aes-128-ecb -K 53656c746174726f4d6574614b657921 -in meta.json -out meta.data}.
 */
public class Encoder {
    /**
     * 16 ASCII bytes: the AES-128 key
     */
    private static final String KEY = "SeltatroMetaKey!";

    /**
     * @return the decrypted UTF-8 text, or null when the file does not decrypt
     * @throws IOException when the file cannot be read
     */
    public static String cryptFile(String path) throws IOException {
        File file = new File(path);
        // The array is sized from the file length at this moment, cast to int, so the whole file
        // must fit in memory; a missing file gives length 0 and then fails when it is opened.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // readFully fills the whole array or throws EOFException, so a short read cannot leave
            // zero bytes at the end of the data.
            in.readFully(data);
        } finally {
            in.close();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
            return new String(cipher.doFinal(data), "UTF-8");
        } catch (GeneralSecurityException e) {
            Logger.e("decrypt " + path + " failed", e);
            return null;
        }
    }
}
