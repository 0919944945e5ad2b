/*
 * Wraps EncryptorUtil so file paths can be turned into encrypted text and back; decryptPath can
 * throw BbSecurityException.
 */
package blackboard.servlet.fileusage.service.impl;

import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.servlet.EncryptorUtil;

/**
 * Class responsible for encrypting and decrypting paths
 */
class FilePathEncryptor {

    public String encryptPath(final String filePath) {
        return EncryptorUtil.encryptText(filePath);
    }

    public String decryptPath(final String encryptedFilePath) throws BbSecurityException {
        return EncryptorUtil.decryptText(encryptedFilePath);
    }
}
