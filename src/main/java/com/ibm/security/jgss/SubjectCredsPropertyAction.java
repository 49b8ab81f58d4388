/*
 * Returns the useSubjectCredsOnly system property, null when unset, as a privileged action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

class SubjectCredsPropertyAction implements PrivilegedAction {
   public Object run() {
      return System.getProperty("javax.security.auth.useSubjectCredsOnly");
   }
}
