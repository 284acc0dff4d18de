/*
 * Keeps one RSA key pair in the Android keystore under a fixed alias and uses it to sign a
 * password and later check a typed password against that signature. setupController must run
 * first: it loads the keystore and creates the key pair when the alias is missing, and the other
 * methods use keyStore directly. encryptPassword signs the trimmed password with SHA256withRSA and
 * stores the Base64 signature in Prefs under "encryption"; verifyPassword reads it back and checks
 * it through verifyData with the entry's certificate. removeKey deletes the entry, and the next
 * encryptPassword creates a new pair.
 */
package us.jalrinor.exerguide.View;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.pixplicity.easyprefs.library.Prefs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import us.jalrinor.library.utility.TPUtility;

public class KeyStoreController {

    public final String SHA256_WITH_RSA = "SHA256withRSA";
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Every method reads and writes only this one alias, so there is at most one key pair at a
     * time.
     */
    static final String KEY_ALIAS = "TrainerPlus";
    static final String RSA = "RSA";

    private Context context;
    private KeyStore keyStore;

    /**
     * Protected, so instances come from subclasses or this package; context and keyStore stay null
     * until setupController runs.
     */
    protected KeyStoreController() {

    }

    public void setupController(Context context) {
        try {
            this.context = context;
            this.keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // AndroidKeyStore is initialised with load(null); it takes no stream or password.
            this.keyStore.load(null);

            if (!keyStore.containsAlias(KEY_ALIAS)) {
                Log.i("KeyStoreController", "setupController: Key: " + KEY_ALIAS + " does not exist.");
                createKeys(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("KeyStoreController", "setupController: " + e.getMessage());
        }
    }

    /**
     * @param Password the password whose signature is stored
     */
    public void encryptPassword(String Password) throws KeyStoreException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidKeyException, InvalidAlgorithmParameterException, SignatureException {
        // Recreates the pair if it was removed after setup, so signing finds an entry.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            createKeys(context);
        }

        // What is stored is a signature, not ciphertext, so the password cannot be recovered from
        // it; it can only be checked.
        String encryptedPassword = encrypt(Password);

        // Overwrites any earlier signature, so only the most recently stored password verifies.
        Prefs.putString("encryption", encryptedPassword);

    }

    /**
     * @param passwordToVerify the typed password to check against the stored signature
     * @return true if password is equal and false if not equal
     */
    public boolean verifyPassword(String passwordToVerify) {
        // An absent preference yields the empty default, which returns false without touching the
        // keystore.
        String encryptedPassword = Prefs.getString("encryption", "");

        if (!encryptedPassword.isEmpty()) {
            try {
                return verifyData(passwordToVerify, encryptedPassword);

            } catch (Exception ex) {
                // Any keystore or signature error is reported and then falls through to false.
                TPUtility.logErrorInCrashlytics(ex);
            }
        }
        return false;
    }

    /**
     * Creates the RSA key pair used to sign and verify data
     */
    private void createKeys(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // The certificate is valid from now until one year later.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);

        // Below API 23 the older KeyPairGeneratorSpec is used; from API 23 on, the key is limited
        // to signing with SHA-256 digests and PKCS#1 padding, matching the SHA256withRSA algorithm
        // used by encrypt and verifyData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEY_ALIAS)
                            .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build());
        } else {
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_SIGN)
                            .setCertificateSubject(new X500Principal("CN=" + KEY_ALIAS))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setCertificateSerialNumber(BigInteger.ONE)
                            .setCertificateNotBefore(start.getTime())
                            .setCertificateNotAfter(end.getTime())
                            .build());
        }
        // The returned pair is not kept: generation stores it in the keystore under the alias,
        // where getEntry finds it later.
        keyPairGenerator.generateKeyPair();
    }

    /**
     * @param data the data you want to sign
     * @return the Base64 signature of the trimmed data, or null if no private key entry is stored
     */
    private String encrypt(String data) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException, UnrecoverableEntryException, KeyStoreException, InvalidAlgorithmParameterException, SignatureException {
        // The data is trimmed before signing, and verifyData trims it the same way before
        // checking.
        byte[] dataInBytes = data.trim().getBytes();

        // A null protection parameter is passed, as AndroidKeyStore entries take no password.
        KeyStore.Entry keyEntry = keyStore.getEntry(KEY_ALIAS, null);

        if (keyEntry == null) {
            return null;
        }

        // Any other entry type under the alias cannot be used for signing, so it gives null as
        // well.
        if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }

        Signature s = Signature.getInstance(SHA256_WITH_RSA);
        s.initSign(((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
        s.update(dataInBytes);
        byte[] signature = s.sign();

        // Base64.DEFAULT may insert line breaks; verifyData decodes with the same flag, so the
        // stored form round-trips.
        return Base64.encodeToString(signature, Base64.DEFAULT);
    }

    /**
     * @param dataToVerifyTo the plain data to check
     * @param SignatureData the Base64 signature it is checked against
     * @return true if the signature matches the data, false if not
     */
    public boolean verifyData(String dataToVerifyTo, String SignatureData) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
            UnrecoverableEntryException, InvalidKeyException, SignatureException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // Trimmed just as in encrypt, so "secret " verifies against the signature made for
        // "secret".
        byte[] dataInBytes = dataToVerifyTo.trim().getBytes();
        byte[] signature;
        if (SignatureData == null) {
            return false;
        }
        try {
            // Malformed Base64 counts as a mismatch instead of an exception.
            signature = Base64.decode(SignatureData, Base64.DEFAULT);
        } catch (Exception e) {
            return false;
        }

        KeyStore.Entry keyEntry = keyStore.getEntry(KEY_ALIAS, null);

        if (keyEntry == null) {
            return false;
        }

        if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
            return false;
        }

        Signature s = Signature.getInstance(SHA256_WITH_RSA);
        // The public key comes from the certificate of the same entry, so only signatures made
        // with this alias's private key pass.
        s.initVerify(((KeyStore.PrivateKeyEntry) keyEntry).getCertificate());
        s.update(dataInBytes);
        return s.verify(signature);
    }

    /**
     * Remove key from Key store
     */
    public void removeKey() throws KeyStoreException {
        // Deleting the key leaves the stored Prefs signature in place; after this, verifyData
        // returns false until a new pair exists, and the old signature will not match that new
        // pair.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS);
            Log.i("KeyStoreController", "removeKey: Key:" + KEY_ALIAS + " removed");
        } else {
            Log.i("KeyStoreController", "removeKey: Key:" + KEY_ALIAS + " does not exist");
        }
    }
}
