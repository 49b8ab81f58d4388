/*
 * Returns the JGSS debug system property, null when unset, as a privileged action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

class DebugPropertyAction implements PrivilegedAction {
   public Object run() {
      return System.getProperty("com.ibm.security.jgss.debug");
   }
}
