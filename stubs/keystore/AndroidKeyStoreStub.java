/*
 * Registers a provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share one static
 * in-memory map of keys by alias, lost when the process ends, unlike the device keystore, which
 * keeps them.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's AndroidKeyStore, a device service: a security provider of that name whose
 * KeyStore and AES KeyGenerator keep keys in memory, by alias, for as long as the process runs.
 */
public class AndroidKeyStoreStub extends Provider {
    private static final Map<String, SecretKey> KEYS = new HashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "stand-in for the phone's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public void engineLoad(InputStream in, char[] password) { }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        /**
         * Deleting does nothing here, and size and aliases give 0 and null, whereas the real
         * keystore removes and lists its entries.
         */
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return null; }
        public int engineSize() { return 0; }
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream out, char[] password) { }
    }

    public static class Gen extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random;

        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            this.random = random;
        }

        protected SecretKey engineGenerateKey() {
            byte[] k = new byte[32];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(alias, key);
            return key;
        }

        protected void engineInit(SecureRandom random) { }
        protected void engineInit(int keySize, SecureRandom random) { }
    }
}
