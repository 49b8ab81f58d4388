package com.ibm.misc;

/**
 * Formats bytes as a hex dump: 16 bytes a line, each line the offset,
 * the bytes in hex and the bytes as ASCII.
 */
public class HexDumpEncoder {

   private static final String LINE_SEPARATOR = System.getProperty("line.separator");

   public HexDumpEncoder() {
   }

   public String encodeBuffer(byte[] buf) {
      StringBuffer dump = new StringBuffer();
      for (int offset = 0; offset < buf.length; offset += 16) {
         int end = Math.min(offset + 16, buf.length);
         dump.append(hex(offset, 4)).append(": ");
         for (int i = offset; i < offset + 16; i++) {
            dump.append(i < end ? hex(buf[i] & 0xFF, 2) + " " : "   ");
         }
         dump.append(' ');
         for (int i = offset; i < end; i++) {
            char c = (char) (buf[i] & 0xFF);
            dump.append((c >= ' ' && c < 0x7F) ? c : '.');
         }
         dump.append(LINE_SEPARATOR);
      }
      return dump.toString();
   }

   private static String hex(int value, int digits) {
      String text = Integer.toHexString(value).toUpperCase();
      while (text.length() < digits)
         text = "0" + text;
      return text;
   }
}
