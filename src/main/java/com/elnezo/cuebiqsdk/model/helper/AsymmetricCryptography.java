/*
 * Wraps one RSA cipher (OAEP with SHA-1 and MGF1) and a key pair read from two streams, turning
 * strings into Base64 ciphertext and back. The constructor reads the public key as X.509 bytes and
 * the private key as PKCS#8 bytes, draining and closing each stream. Setup failures are swallowed.
 * Afterwards, encryptText and decryptText return their input unchanged whenever the cipher or key
 * cannot be used.
 */
package com.elnezo.cuebiqsdk.model.helper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class AsymmetricCryptography {
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private Cipher cipher;

    public AsymmetricCryptography(InputStream publicKeyFile, InputStream privateKeyFile) {
        try {
            this.cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            initPublic(publicKeyFile);
            initPrivate(privateKeyFile);
        } catch (Exception  e) {
            ;
        }
    }

    private void initPrivate(InputStream privateKeyFile) {
        // A null private-key stream leaves privateKey null, so decryptText later fails and hands
        // back its input as is.
        if(privateKeyFile == null) return;

        try {
            int nRead;
            byte[] data = new byte[8192];

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Reads in 8192-byte chunks until read returns -1, so a key of any length is collected
            // whole before parsing.
            while ((nRead = privateKeyFile.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            byte[] keyBytes = buffer.toByteArray();

            privateKeyFile.close();

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(spec);

        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    private void initPublic(InputStream publicKeyFile){
        try {
            int nRead;
            byte[] data = new byte[8192];

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            while ((nRead = publicKeyFile.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            byte[] keyBytes = buffer.toByteArray();

            publicKeyFile.close();

            KeyFactory kf = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            publicKey = kf.generatePublic(keySpec);
        } catch (Exception  e) {
            ;
        }
    }

    public String decryptText(String msg){
        if(msg == null) return null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The input is Base64-decoded without line wrapping, decrypted, and the result decoded
            // as UTF-8, which reverses the steps of encryptText.
            return new String(cipher.doFinal(Base64.decode(msg.getBytes(), Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return msg;
        }
    }

    public String encryptText(String msg){
        if(msg == null) return null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return msg;
        }
    }
}
