// Stand-in for the host framework's encryption service. AES-GCM from the JDK; each encryption
// type has its own key, derived from a master key that comes from the setting osd.crypto.key
// (Base64) or else from <server.home>/conf/crypto.key, which is created on first use.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AESCrypto implements CryptoAPI {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private byte[] masterKey;

    private synchronized byte[] masterKey() throws Exception {
        if (masterKey == null) {
            String setting = System.getProperty("osd.crypto.key");
            if (setting != null && !setting.isEmpty()) {
                masterKey = Base64.getDecoder().decode(setting.trim());
            } else {
                File keyFile = new File(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "crypto.key");
                if (!keyFile.exists()) {
                    byte[] newKey = new byte[32];
                    random.nextBytes(newKey);
                    keyFile.getParentFile().mkdirs();
                    Files.write(keyFile.toPath(), Base64.getEncoder().encode(newKey));
                }
                masterKey = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
            }
        }
        return masterKey;
    }

    private SecretKeySpec keyFor(int encryptionType) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(masterKey(), "HmacSHA256"));
        byte[] typeKey = mac.doFinal(("encryption-type-" + encryptionType).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(typeKey, "AES");
    }

    public String encrypt(String plainText, Integer encryptionType) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(encryptionType), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String cipherText, int encryptionType) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(encryptionType), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot decrypt a value of encryption type " + encryptionType, e);
        }
    }
}
