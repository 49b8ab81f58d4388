/*
 * Captures System.out to check that Krb5Debug prints a message, after its prefix, only while that
 * message's flag is set. The KDC line appears once, while the unset TGS flag and the KDC flag
 * after unset print nothing.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Krb5DebugTest {

   @Test(timeout = 10000)
   public void printsUnderASetFlagOnly() {
      PrintStream saved = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      // Autoflush sends each write to the buffer before the check, and the finally block restores
      // System.out even if a call fails.
      System.setOut(new PrintStream(captured, true));
      try {
         Krb5Debug debug = new Krb5Debug("[kdc] ");
         debug.set(Krb5Debug.KDC);
         debug.out(Krb5Debug.KDC, "sending");
         debug.out(Krb5Debug.TGS, "not set");
         debug.unset(Krb5Debug.KDC);
         debug.out(Krb5Debug.KDC, "unset");
      } finally {
         System.setOut(saved);
      }
      assertEquals("[kdc] sending" + System.lineSeparator(), captured.toString());
   }
}
