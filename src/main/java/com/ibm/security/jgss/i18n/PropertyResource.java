package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The library's message texts. Message keys are blank and there is no
 * message file, so a key is its own text.
 */
public class PropertyResource {

   private static final PropertyResource generalInstance = new PropertyResource();

   public static PropertyResource getGeneralInstance() {
      return generalInstance;
   }

   public String getString(String key) {
      return key;
   }

   public String getFormattedString(String key, Object[] args) {
      return MessageFormat.format(getString(key), args);
   }
}
