package com.adobe.ims.accountaccess;

/**
 * An error that carries its error code as its message, so that a rejected promise can hand the
 * code on to JavaScript.
 */
public class CodeException extends Exception {

  public CodeException(String code, Throwable cause) {
    // The code becomes getMessage(), which CodeRunner uses as the rejection code.
    super(code, cause);
  }
}
