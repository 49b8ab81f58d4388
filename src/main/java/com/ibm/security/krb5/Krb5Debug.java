package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
   public static final int ALL = 1;
   public static final int OFF = 2;
   public static final int CCACHE = 3;
   public static final int AS = 4;
   public static final int CONFIG = 5;
   public static final int EXCEPTION = 6;
   public static final int CRYPTO = 7;
   public static final int KTAB = 8;
   public static final int KDC = 9;
   public static final int RCACHE = 10;
   public static final int TGS = 11;
   public static final int TOOL = 12;
   public static final int UTIL = 13;
   public static final int LAST = 13;
   private static final int FLAG_COUNT = 14;
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   private static BitSet enabledFlags = new BitSet(FLAG_COUNT);
   private static String configValue;
   private static String helpMessage;
   private String prefix;
   private static String description;
   private static final String[] prefixes;
   private static String[] strings;

   public Krb5Debug() {
      this(null);
   }

   public Krb5Debug(String prefix) {
      if (prefix != null) {
         this.prefix = prefix;
      } else {
         this.prefix = "";
      }

   }

   public void out(int debugFlag, String message) {
      if (debugFlag != ALL && debugFlag != OFF) {
         try {
            if (on(debugFlag)) {
               if (this.prefix != null) {
                  message = prefixes[debugFlag] + this.prefix + message;
               } else {
                  message = prefixes[debugFlag] + message;
               }

               System.out.println(message);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println(strings[0] + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   public void out(int debugFlag, byte[] buf) {
      if (debugFlag != ALL && debugFlag != OFF) {
         try {
            if (on(debugFlag)) {
               String message = null;
               if (buf == null) {
                  if (this.prefix != null) {
                     message = prefixes[debugFlag] + this.prefix + strings[15];
                  } else {
                     message = prefixes[debugFlag] + strings[15];
                  }
               } else {
                  String encodedBytes = this.hexEncoder.encodeBuffer(buf);
                  if (this.prefix != null) {
                     message = prefixes[debugFlag] + this.prefix + encodedBytes;
                  } else {
                     message = prefixes[debugFlag] + encodedBytes;
                  }
               }

               System.out.println(message);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println(strings[16] + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   void logHexDump(int debugFlag, byte[] buf, String name) {
      this.out(debugFlag, buf);
   }

   public static boolean on() {
      return enabledFlags.get(ALL) || enabledFlags.get(KDC) || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG) || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO) || enabledFlags.get(AS) || enabledFlags.get(TGS) || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE) || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
   }

   public static boolean on(int debugFlag) {
      return enabledFlags.get(debugFlag) || enabledFlags.get(ALL);
   }

   public synchronized void set(int debugFlag) {
      if (debugFlag == OFF) {
         enabledFlags = new BitSet(FLAG_COUNT);
      } else if (this.isValidFlag(debugFlag)) {
         enabledFlags.set(debugFlag);
      }

   }

   private boolean isValidFlag(int debugFlag) {
      return debugFlag >= ALL && debugFlag <= LAST;
   }

   public void unset(int debugFlag) {
      if (debugFlag != OFF) {
         if (debugFlag == ALL) {
            enabledFlags = new BitSet(FLAG_COUNT);
         } else if (this.isValidFlag(debugFlag)) {
            enabledFlags.clear(debugFlag);
         }

      }
   }

   public String toString() {
      return description;
   }

   private static synchronized void updateDescription() {
      String flagInfo = strings[12];
      if (enabledFlags.get(ALL)) {
         description = flagInfo + strings[5];
      } else if (!on()) {
         description = flagInfo + strings[2];
      } else {
         StringBuffer flagInfoBuf = new StringBuffer(flagInfo);
         if (enabledFlags.get(KDC)) {
            flagInfoBuf.append(strings[13]);
         }

         if (enabledFlags.get(CONFIG)) {
            flagInfoBuf.append(strings[9]);
         }

         if (enabledFlags.get(EXCEPTION)) {
            flagInfoBuf.append(strings[6]);
         }

         if (enabledFlags.get(CCACHE)) {
            flagInfoBuf.append(strings[3]);
         }

         if (enabledFlags.get(AS)) {
            flagInfoBuf.append(strings[14]);
         }

         if (enabledFlags.get(TGS)) {
            flagInfoBuf.append(strings[10]);
         }

         if (enabledFlags.get(CRYPTO)) {
            flagInfoBuf.append(strings[7]);
         }

         if (enabledFlags.get(KTAB)) {
            flagInfoBuf.append(strings[4]);
         }

         if (enabledFlags.get(RCACHE)) {
            flagInfoBuf.append(strings[1]);
         }

         if (enabledFlags.get(UTIL)) {
            flagInfoBuf.append(strings[11]);
         }

         if (enabledFlags.get(TOOL)) {
            flagInfoBuf.append(strings[8]);
         }

         int lastIndex = flagInfoBuf.length() - 1;
         if (flagInfoBuf.charAt(lastIndex) == ' ') {
            flagInfoBuf.setCharAt(lastIndex, ']');
         } else {
            flagInfoBuf.append("");
         }

         description = flagInfoBuf.toString();
      }
   }

   public void out(int debugFlag, Exception e) {
      if (e != null) {
         try {
            String message;
            if (debugFlag == EXCEPTION || on(debugFlag)) {
               if (this.prefix != null) {
                  message = prefixes[debugFlag] + this.prefix;
               } else {
                  message = prefixes[debugFlag];
               }

               System.out.println(message + e.toString());
               System.out.flush();
            }
         } catch (Exception e1) {
            System.out.println(strings[38] + e1.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   public void exception(int debugFlag, Exception e) {
      if (e != null) {
         try {
            if (debugFlag == EXCEPTION || on(debugFlag)) {
               String message;
               if (this.prefix != null) {
                  message = prefixes[debugFlag] + this.prefix;
               } else {
                  message = prefixes[debugFlag];
               }

               System.out.println(message);
               e.printStackTrace();
               System.out.flush();
            }
         } catch (Exception e1) {
            System.out.println(strings[37] + e1.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
         }

      }
   }

   private static void parseConfig() {
      if (configValue == null) {
         enabledFlags.set(OFF);
         return;
      } else {
         StringTokenizer strTok = new StringTokenizer(configValue, strings[31]);

         while(strTok.hasMoreTokens()) {
            String str = strTok.nextToken();
            if (str.equalsIgnoreCase(strings[26])) {
               enabledFlags = new BitSet(FLAG_COUNT);
               break;
            }

            if (str.equalsIgnoreCase(strings[22])) {
               enabledFlags.set(ALL);
               break;
            }

            if (str.equalsIgnoreCase(strings[18])) {
               enabledFlags.set(KDC);
            } else if (str.equalsIgnoreCase(strings[33])) {
               enabledFlags.set(CCACHE);
            } else if (str.equalsIgnoreCase(strings[28])) {
               enabledFlags.set(AS);
            } else if (str.equalsIgnoreCase(strings[23])) {
               enabledFlags.set(TGS);
            } else if (str.equalsIgnoreCase(strings[19])) {
               enabledFlags.set(CRYPTO);
            } else if (!str.equalsIgnoreCase(strings[36]) && !str.equalsIgnoreCase(strings[30])) {
               if (str.equalsIgnoreCase(strings[24])) {
                  enabledFlags.set(KTAB);
               } else if (!str.equalsIgnoreCase(strings[20]) && !str.equalsIgnoreCase(strings[17])) {
                  if (str.equalsIgnoreCase(strings[32])) {
                     enabledFlags.set(RCACHE);
                  } else if (str.equalsIgnoreCase(strings[27])) {
                     enabledFlags.set(UTIL);
                  } else if (!str.equalsIgnoreCase(strings[25]) && !str.equalsIgnoreCase(strings[21])) {
                     if (str.equalsIgnoreCase(strings[35]) || str.equalsIgnoreCase(strings[29]) || str.equalsIgnoreCase("") || str.equalsIgnoreCase(strings[34])) {
                        System.out.println(helpMessage);
                        System.out.flush();
                        System.exit(0);
                     }
                  } else {
                     enabledFlags.set(TOOL);
                  }
               } else {
                  enabledFlags.set(EXCEPTION);
               }
            } else {
               enabledFlags.set(CONFIG);
            }
         }
      }

      if (enabledFlags.isEmpty()) {
         enabledFlags.set(KDC);
      }

   }

   // First stage of string decoding: a single-character string gets its char masked.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] ^= 0x6e;
      return chars;
   }

   // Second stage of string decoding: XOR each char with a five-entry rotating key.
   private static String decode(char[] chars) {
      int length = chars.length;
      int index = 0;

      while(index < length) {
         char key;
         switch(index % 5) {
         case 0:
            key = 'i';
            break;
         case 1:
            key = '\u0004';
            break;
         case 2:
            key = '\u000f';
            break;
         case 3:
            key = '}';
            break;
         default:
            key = 'n';
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   static {
      strings = new String[]{decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      enabledFlags = new BitSet(FLAG_COUNT);
      prefixes = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};
      String help = decode(toChars(""));

      try {
         helpMessage = help;
         configValue = (String)AccessController.doPrivileged(new DebugPropertyAction());
         parseConfig();
         updateDescription();
      } catch (Exception e) {
         System.err.println(decode(toChars("")) + e.toString());
         enabledFlags.set(KDC);
         configValue = null;
      }
   }
}
