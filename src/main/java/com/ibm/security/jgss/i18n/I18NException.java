/*
 * Each method looks its key up in PropertyResource's shared instance and throws, so none returns
 * normally; callers that must produce a value still need a return after the call.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws the library's exceptions with their messages taken from
 * PropertyResource.
 */
public class I18NException {

   public static void throwGSSException(int major, int minor, String key) throws GSSException {
      throw new GSSException(major, minor, PropertyResource.getGeneralInstance().getString(key));
   }

   /**
    * args fill the key's {0}, {1} placeholders through getFormattedString; e.g. "no credential for
    * mechanism {0}" with one OID argument puts that OID into the message.
    */
   public static void throwGSSException(int major, int minor, String key, Object[] args)
         throws GSSException {
      throw new GSSException(major, minor,
            PropertyResource.getGeneralInstance().getFormattedString(key, args));
   }

   public static void throwIllegalArgumentException(String key) {
      throw new IllegalArgumentException(PropertyResource.getGeneralInstance().getString(key));
   }

   public static void throwIllegalArgumentException(String key, Object[] args) {
      throw new IllegalArgumentException(
            PropertyResource.getGeneralInstance().getFormattedString(key, args));
   }

   public static void throwUnsupportedOperationException(String key) {
      throw new UnsupportedOperationException(PropertyResource.getGeneralInstance().getString(key));
   }
}
