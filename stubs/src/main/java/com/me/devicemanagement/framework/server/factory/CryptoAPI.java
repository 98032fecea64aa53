// Stand-in for the host framework's encryption service: reversible encryption of stored secrets.
package com.me.devicemanagement.framework.server.factory;

public interface CryptoAPI {
    String decrypt(String cipherText, int encryptionType);
    String encrypt(String plainText, Integer encryptionType);
}
