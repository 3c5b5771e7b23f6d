/*
 * Keeps per-device key bytes in app-private files, encrypted with an RSA key pair held in the
 * Android keystore under a single alias. The constructor loads the keystore, and getPK creates the
 * pair on first use. Saving encrypts with the certificate's public key, and loading decrypts with
 * the private key. Failures are logged and swallowed: save and delete do nothing further, and load
 * returns an empty array.
 */
package com.selvivio.sramkit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class AndroidKsManager  extends KsManager {
    /**
     * Must match the ECB block mode and PKCS#1 padding the key pair is generated with in getPK.
     * With a 2048-bit key, PKCS#1 v1.5 encrypts at most 245 bytes in one block.
     */
    private static final String SRAMKIT_CIPHER   = "RSA/ECB/PKCS1Padding";
    private static final String SRAMKIT_KEYSTORE = "AndroidKeyStore";
    private static final String SRAMKIT_ALIAS    = "sramkit";
    /**
     * Null when the keystore could not be loaded; getPK then returns null and save and load only
     * log.
     */
    private KeyStore keyStore = null;

    Activity activity;
    Logger   logger;

    public AndroidKsManager(Activity activity, Logger logger) {
        this.activity = activity;
        this.logger   = logger;

        try {
            keyStore = KeyStore.getInstance(SRAMKIT_KEYSTORE);
            // The Android keystore is loaded with a null parameter before any entry can be read.
            keyStore.load(null);
        } catch (Exception e) {
            keyStore = null;
        }
    }

    @Override
    public void deleteDeviceKey(short modelId, int deviceSN) {
        try {
            // The same file name scheme is used by save, load and delete. Example: modelId 3 and
            // serial 1234 give "3_1234_key".
            String keyFile = modelId + "_" + deviceSN + "_key";
            activity.deleteFile(keyFile);
        } catch (Exception e) {
            log("Failed to delete device key");
        }
    }

    @Override
    public void saveDeviceKey(short modelId, int deviceSN, byte[] key) {
        try {
            KeyStore.PrivateKeyEntry pke = getPK();
            if (pke == null) {
                log("Unable to obtain private key entry");
            } else {
                Cipher input = Cipher.getInstance(SRAMKIT_CIPHER);
                input.init(Cipher.ENCRYPT_MODE, pke.getCertificate().getPublicKey());

                String keyFile = modelId + "_" + deviceSN + "_key";
                // Closing the stream runs the final cipher step, so the encrypted bytes reach the
                // file only after close.
                CipherOutputStream cos = new CipherOutputStream(
                        activity.openFileOutput(keyFile, Context.MODE_PRIVATE), input);
                cos.write(key);
                cos.close();
            }
        } catch (Exception e) {
            log("Failed to save device key");
        }
    }

    @Override
    public byte[] loadDeviceKey(short modelId,int deviceSN) {
        try {
            // A missing key file raises FileNotFoundException from openFileInput, which ends in
            // the logged failure and an empty result.
            KeyStore.PrivateKeyEntry pke = getPK();
            if (pke != null) {
                Cipher output = Cipher.getInstance(SRAMKIT_CIPHER);
                output.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());

                String keyFile = modelId + "_" + deviceSN + "_key";
                CipherInputStream cis = new CipherInputStream(
                        activity.openFileInput(keyFile), output);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = cis.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                cis.close();
                return buffer.toByteArray();
            } else {
                log("Unable to obtain private key entry");
            }
        } catch (Exception e) {
            log("Failed to load device key");
        }
        // An empty array stands for both a missing key and a failure, so callers cannot tell them
        // apart.
        return new byte[0];
    }

    private KeyStore.PrivateKeyEntry getPK() {
        if (keyStore != null) {
            try {
                // The key pair is generated only once and then stays in the keystore under the
                // alias across runs.
                if (!keyStore.containsAlias(SRAMKIT_ALIAS)) {
                    // Generate the RSA key pairs
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The self-signed certificate is valid for one year from generation.
                    end.add(Calendar.YEAR, 1);
                    AlgorithmParameterSpec spec;
                    // API 23 and later use KeyGenParameterSpec. Older versions use
                    // KeyPairGeneratorSpec, which sets the 2048-bit size explicitly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        spec = new KeyGenParameterSpec.Builder(
                                SRAMKIT_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setCertificateSubject(new X500Principal("CN=" + SRAMKIT_ALIAS))
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .setCertificateSerialNumber(BigInteger.ONE)
                                .setCertificateNotBefore(start.getTime())
                                .setCertificateNotAfter(end.getTime())
                                .build();
                    } else {
                        spec = new KeyPairGeneratorSpec.Builder(activity)
                                .setAlias(SRAMKIT_ALIAS)
                                .setKeyType("RSA")
                                .setKeySize(2048)
                                .setSubject(new X500Principal("CN=" + SRAMKIT_ALIAS))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .build();
                    }

                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SRAMKIT_KEYSTORE);
                    generator.initialize(spec);
                    // Generation stores the pair in the keystore under the alias; the returned
                    // pair itself is not needed.
                    generator.generateKeyPair();
                }

                // No protection parameter is passed. A non-private-key entry makes the cast throw,
                // and the catch then leads to a null result.
                KeyStore.Entry ke = keyStore.getEntry(SRAMKIT_ALIAS, null);
                if (ke != null) {
                    // There is only a single key pair
                    return (KeyStore.PrivateKeyEntry) ke;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public void log(String message) {
        if (logger != null) {
            logger.info("KsManager:" + message);
        }
    }
}
