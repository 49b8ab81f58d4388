/*
 * Reads the com.ibm.security.krb5.debug system property as a PrivilegedAction.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

class DebugPropertyAction implements PrivilegedAction {
   public Object run() {
      return System.getProperty("com.ibm.security.krb5.debug");
   }
}
