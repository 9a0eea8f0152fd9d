/*
 * A checked error for the crypto layer whose message is the name of an ErrorCode constant, passed
 * to CodeException with an optional cause.
 */
package com.adobe.ims.accountaccess.crypto;

import com.adobe.ims.accountaccess.CodeException;

public class CryptoException extends CodeException {

  public enum ErrorCode {
    NoProvider, NoKeystore, NoAlgorithm, NoPrivateKey, NoPublicKey,
    MessageError, SignatureError, Unexpected
  }

  public CryptoException(ErrorCode code) {
    super(code.name(), null);
  }

  public CryptoException(ErrorCode code, Throwable cause) {
    super(code.name(), cause);
  }
}
