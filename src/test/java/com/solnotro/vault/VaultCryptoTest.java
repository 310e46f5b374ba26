/*
 * Round-trips random data through VaultCrypto, checks the vault's length and first byte, shows
 * that looksEncrypted judges by name alone, and checks that malformed or altered vault files are
 * rejected. The stub keystore provider is installed once, before any test runs.
 */
package com.solnotro.vault;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Random;

import keystore.AndroidKeyStoreStub;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultCryptoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void installKeystore() {
        Security.addProvider(new AndroidKeyStoreStub());
    }

    private File vault(byte[] data) throws Exception {
        File f = tmp.newFile();
        VaultCrypto.encryptStream(new ByteArrayInputStream(data), f);
        return f;
    }

    @Test
    public void encryptsAndDecrypts() throws Exception {
        byte[] data = new byte[70000];
        new Random(1).nextBytes(data);
        File f = vault(data), out = tmp.newFile();
        byte[] v = Files.readAllBytes(f.toPath());
        // With 70000 bytes the vault must be 1 + 12 + 70000 + 16 = 70029 bytes: one leading byte,
        // 12 bytes, the data at its own length and 16 bytes more.
        assertEquals(1 + 12 + data.length + 16, v.length);
        assertEquals(12, v[0]);
        assertArrayEquals(data, VaultCrypto.decryptToBytes(f));
        VaultCrypto.decryptToFile(f, out);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void looksEncryptedGoesByName() {
        // The file does not exist, so only its ".enc" name can make this true.
        assertTrue(VaultCrypto.looksEncrypted(new File(tmp.getRoot(), "missing.enc")));
        assertFalse(VaultCrypto.looksEncrypted(new File("a.enc.txt")));
    }

    @Test
    public void refusesBadVaultFiles() throws Exception {
        // An empty file, a lone zero, 61 bytes led by 33, and 12 followed by only three bytes must
        // all fail with this same message.
        byte[][] bad = {{}, {0}, new byte[61], {12, 1, 2, 3}};
        bad[2][0] = 33;
        for (byte[] b : bad) {
            File f = tmp.newFile();
            Files.write(f.toPath(), b);
            Exception e = assertThrows(Exception.class, () -> VaultCrypto.decryptToBytes(f));
            assertEquals("bad vault file", e.getMessage());
        }
        File f = vault(new byte[100]);
        byte[] v = Files.readAllBytes(f.toPath());
        // Index 20 lies past the 13 leading bytes, inside the encrypted data, so one flipped bit
        // there must make decryption throw.
        v[20] ^= 1;
        Files.write(f.toPath(), v);
        assertThrows(Exception.class, () -> VaultCrypto.decryptToBytes(f));
    }
}
