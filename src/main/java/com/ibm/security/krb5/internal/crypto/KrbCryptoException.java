/*
 * Checked exception for cryptographic failures in this package; both constructors hand a fixed
 * class-name string to KrbException together with either message arguments or a boolean flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
  
  private static final String className = decodeString("".toCharArray());
  private static final long serialVersionUID = 2197903121180605165L;
  
  /**
   * Used with a message key and its Integer arguments, as in the digest length check in
   * Des3EType.hmacSha1.
   */
  public KrbCryptoException(String message, Object[] arguments) { super(className, message, arguments); }
  
  /**
   * Des3EType passes another exception's toString text here, always with the flag set to true.
   */
  public KrbCryptoException(String message, boolean flag) { super(className, message, flag); }
  
  // XORs every character with a repeating five value key.
  private static String decodeString(char[] chars) {
    boolean check = (chars.length != 1) ? true : false;
    char[] buffer = chars;
    int index = 0;
    
    while (true) {
      if (check) {
        if (chars.length <= index) {
          return (new String(buffer)).intern();
        }
        check = false;
        
        continue;
      } 
      char[] target = buffer;
      int position = index;
      while (true) {
        char key; switch (index % 5) { case 0:
            key = 65;
            break;
          case 1:
            key = 3;
            break;
          case 2:
            key = 21;
            break;
          case 3:
            key = 98;
            break;
          default:
            key = 91;
            break;
        } 
        target[position] = (char)(key ^ target[position]);
        index++;
        if (chars.length == 0)
          break; 
        check = true;
        break;
      } 
    } 
  }
}
