/*
 * Tests Debug's category switches. Each test redirects System.out into a buffer and restores it
 * afterwards, then checks exactly what was printed for categories that are set, unset and switched
 * off.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest {
   private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
   private PrintStream saved;

   @Before
   public void captureOut() {
      saved = System.out;
      // Autoflush sends each write to the buffer at once, so captured holds the output when a test
      // reads it.
      System.setOut(new PrintStream(captured, true));
   }

   @After
   public void restoreOut() {
      System.setOut(saved);
   }

   @Test
   public void categorySetInCodePrintsTextAndHexDump() {
      Debug debug = new Debug();
      debug.set(Debug.OPTS_CAT_CONTEXT);
      debug.out(Debug.OPTS_CAT_CONTEXT, "context established");
      debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x41, 0x42, 0x00 });
      String out = captured.toString();
      assertTrue(out, out.contains("context established"));
      // The hex dump line starts with the offset "0000:", followed by each byte as two hex digits.
      assertTrue(out, out.contains("0000: 41 42 00 "));
      // Printable bytes appear as text, and the zero byte appears as a dot.
      assertTrue(out, out.contains("AB."));
   }

   @Test
   public void categoryNotSetPrintsNothing() {
      Debug debug = new Debug();
      debug.set(Debug.OPTS_CAT_CONTEXT);
      debug.unset(Debug.OPTS_CAT_CONTEXT);
      debug.out(Debug.OPTS_CAT_CONTEXT, "context");
      debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1 });
      // Nothing is printed for a category that was unset or never set.
      assertEquals("", captured.toString());
   }

   @Test
   public void allCoversEveryCategoryUntilOff() {
      Debug debug = new Debug();
      debug.set(Debug.OPTS_ALL);
      debug.out(Debug.OPTS_CAT_QOP, "qop");
      debug.set(Debug.OPTS_OFF);
      debug.out(Debug.OPTS_CAT_QOP, "after off");
      // Only the line written before OPTS_OFF appears: OPTS_ALL enabled QOP, and OFF then disabled
      // it.
      assertEquals("qop" + System.lineSeparator(), captured.toString());
   }
}
