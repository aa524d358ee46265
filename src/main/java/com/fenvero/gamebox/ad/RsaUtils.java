/*
 * Encrypts a string with an RSA key given as Base64. The string's bytes are split into chunks of
 * at most 117 bytes, each chunk is encrypted with PKCS#1 v1.5 padding, and the ciphertext blocks
 * are joined and Base64-encoded. encryptByPublicKey uses the embedded public key, encrypt takes
 * any X.509 public key, and encryptWithKey can also take a PKCS#8 private key. Any failure prints
 * the stack trace and returns null.
 */
package com.fenvero.gamebox.ad;

import android.text.TextUtils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.codec.binary.Base64;

public class RsaUtils  {
    private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static String ALGORITHM = "RSA";

    private static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDB5JEywnVPwg06wNHMC/HhZAvHLxikdVyzGBzg0LoEC33rWZ2Mjbb+oW6tlCLyphxXJJ40ackNJKj+91aUJjPXFi9fJv7Fac6HP9W2cxboIMq/cu323LeuFHgVoiNElKrbkKzds41CiUQenrpj8gjjXEvaqsLctZwK0dcIUihEAQIDAQAB";

    /**
     * 公钥加密
     */
    public static String encryptByPublicKey(String oriStr){
        // Null or empty input is returned unchanged rather than encrypted, so callers can get back
        // null or an empty string without an error.
        if(TextUtils.isEmpty(oriStr)){
            return oriStr;
        }
        return encrypt(oriStr, PUBLIC_KEY);
    }
    /**
     * Decodes Base64 into PKCS#8 bytes and builds an RSA private key; bad input throws to the
     * caller.
     */
    public  static PrivateKey loadPrivateKey(String base64PrivateKeyStr) throws Exception {
        byte[] keyBytes = Base64.decodeBase64(base64PrivateKeyStr);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
        return factory.generatePrivate(keySpec);
    }
    /**
     * Decodes Base64 into X.509 SubjectPublicKeyInfo bytes and builds an RSA public key; bad input
     * throws to the caller.
     */
    public  static PublicKey loadPublicKey(String base64PublicKeyStr) throws Exception {
        byte[] keyBytes = Base64.decodeBase64(base64PublicKeyStr);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM);

        return factory.generatePublic(keySpec);
    }

    public static String encrypt(String plainTextStr, String publicKeyStr) {
        return encryptWithKey(plainTextStr, publicKeyStr, false);
    }
    /**
     * isPrivate chooses which key loader to use.
     */
    protected static String encryptWithKey(String plainTextStr, String keyStr, boolean isPrivate) {
        // 117 is a 128-byte modulus minus the 11 bytes of PKCS#1 v1.5 padding. A larger chunk
        // makes doFinal throw, and the method then returns null.
        int maxEncryptSize = 117;
        try {
            Key publicKey = isPrivate ? loadPrivateKey(keyStr) : loadPublicKey(keyStr);
            // getBytes() uses the platform default charset, so the bytes that get encrypted depend
            // on the device's encoding.
            byte[] plainTextData = plainTextStr.getBytes();
            byte[] encryptData = new byte[0];//最终加密后的数据

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            int dataLength = plainTextData.length;
            // With 300 input bytes the chunks are 117, 117 and 66 bytes. Each chunk yields one
            // modulus-sized block, so a 128-byte modulus gives 384 bytes before Base64.
            for (int offset = 0; offset < dataLength; offset += maxEncryptSize) {
                int thisLen = Math.min(maxEncryptSize, dataLength - offset);
                byte[] doFinal = cipher.doFinal(ArrayUtils.subarray(plainTextData, offset, offset + thisLen));
                encryptData = ArrayUtils.addAll(encryptData, doFinal);

            }
            return Base64.encodeBase64String(encryptData);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, so null means the key failed to load or encryption
        // failed.
        return null;
    }
}
