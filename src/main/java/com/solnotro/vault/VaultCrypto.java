/*
 * Encrypts stream contents into files and decrypts them again with an AES-GCM key held in the
 * Android keystore, which is created on first use under a fixed alias. Each file holds one IV
 * length byte, then the IV, then the ciphertext. Both decrypt methods route through one private
 * method that parses this header and streams plaintext to the caller's output.
 */
package com.solnotro.vault;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class VaultCrypto {
    private static final String ALIAS = "safebox_vault_key_v1";

    private static SecretKey getKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before use, and it takes no input stream.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return gen.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    // Encrypts all of in to dest as one IV length byte, the IV, then the ciphertext; closes the input stream
    public static void encryptStream(InputStream in, File dest) throws Exception {
        SecretKey key = getKey();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            // write(int) keeps only the low 8 bits, so the length takes exactly one byte and must
            // stay at or below 255.
            fos.write(iv.length);
            fos.write(iv);
            CipherOutputStream cos = new CipherOutputStream(fos, c);
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) cos.write(buf, 0, n);
            // Closing the cipher stream finishes the GCM operation, which writes the
            // authentication tag after the last ciphertext bytes.
            cos.close();
        } finally {
            try {
                fos.close();
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The whole plaintext is held in memory, so this suits only small files.
     */
    public static byte[] decryptToBytes(File src) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        decryptToStream(src, bos);
        return bos.toByteArray();
    }

    public static void decryptToFile(File src, File dest) throws Exception {
        OutputStream out = new FileOutputStream(dest);
        try {
            decryptToStream(src, out);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private static void decryptToStream(File src, OutputStream out) throws Exception {
        SecretKey key = getKey();
        InputStream fis = new FileInputStream(src);
        try {
            // read() returns -1 at end of file, so an empty file fails the check below.
            int ivLen = fis.read();
            // Accepts lengths 1 to 32, so a length byte of 12 passes while 0 or end of file
            // throws.
            if (ivLen <= 0 || ivLen > 32) throw new Exception("bad vault file");
            byte[] iv = new byte[ivLen];
            int got = 0;
            // A single read may return fewer bytes than asked for, so the loop runs until the full
            // IV has arrived.
            while (got < ivLen) {
                int r = fis.read(iv, got, ivLen - got);
                if (r < 0) throw new Exception("bad vault file");
                got += r;
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Rebuilds the cipher from the stored IV with a 128-bit authentication tag.
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            CipherInputStream cis = new CipherInputStream(fis, c);
            byte[] buf = new byte[32768];
            int n;
            while ((n = cis.read(buf)) > 0) out.write(buf, 0, n);
            cis.close();
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks only the name suffix and never reads the file contents.
     */
    public static boolean looksEncrypted(File f) {
        return f.getName().endsWith(".enc");
    }
}
