/*
 * Forwards encryption and decryption to an optional AsymmetricCryptography and passes text through
 * unchanged when none was given. needEncryption is true only for the exact key "YOUR_APP_KEY".
 */
package com.elnezo.cuebiqsdk.model.helper;

public class CryptoHelper {
    private AsymmetricCryptography crypto;

    public CryptoHelper(AsymmetricCryptography crypto){
        this.crypto = crypto;
    }

    public String decrypt(String msg){
        return (crypto == null) ? msg : crypto.decryptText(msg);
    }

    public String encrypt(String msg){
        return (crypto == null) ? msg : crypto.encryptText(msg);
    }

    public boolean needEncryption(String key){
        return (key != null) && key.equals("YOUR_APP_KEY");
    }
}
