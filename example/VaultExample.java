/*
 * Encrypts each file named in the comma-separated files property unless looksEncrypted says it
 * already is a vault, then decrypts that vault both to a ".dec" file and into memory and prints
 * the sizes. A failure for one name is printed, and the loop goes on to the next.
 */
import com.solnotro.vault.VaultCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;

import keystore.AndroidKeyStoreStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run as: mvn -q test -Dtest=VaultExample -Dfiles=notes.txt,old.enc */
@RunWith(RobolectricTestRunner.class)
public class VaultExample {
    @Test
    public void run() throws Exception {
        Security.addProvider(new AndroidKeyStoreStub());
        for (String name : System.getProperty("files", "").split(",")) {
            // For notes.txt this gives notes.txt.enc, then notes.txt.dec; for old.enc the vault
            // stays the input, and the output is old.enc.dec.
            File in = new File(name), vault = in, dec = new File(name + ".dec");
            try {
                if (!VaultCrypto.looksEncrypted(in))
                    VaultCrypto.encryptStream(new FileInputStream(in), vault = new File(name + ".enc"));
                VaultCrypto.decryptToFile(vault, dec);
                int n = VaultCrypto.decryptToBytes(vault).length;
                System.out.println((vault == in ? "" : in + " (" + in.length() + " bytes) -> ") + vault + " ("
                        + vault.length() + " bytes) -> " + dec + " (" + dec.length() + " bytes), " + n + " bytes in memory");
            } catch (Exception e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
    }
}
