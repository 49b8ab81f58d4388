/*
 * Describes a pairing of an encryption type and a checksum type, and converts each to and from a
 * two-byte wire form. Both kinds of type share one numbering from 1 to 9, so the single typeNames
 * table gives names for either kind. The constructor accepts only the types that isValidEncType
 * and isValidChecksumType allow, and logs the choice. encodeEncType and encodeChecksumType write
 * the stored types out as bytes. The static decode methods map received bytes back to these
 * constants and report BAD_QOP for anything they do not recognise.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

class KrbEncChecksumPair {
   /**
    * The encryption and checksum constants are distinct numbers in one range, so either kind can
    * index typeNames directly; index 0 of that table holds the unknown-type name.
    */
   public static final int DES_CBC_CRC = 1;
   public static final int NULL_ENC = 2;
   public static final int DES_CBC_MD5 = 3;
   public static final int AES128_CTS = 4;
   public static final int DES3_CBC = 5;
   public static final int CRC32_CKSUM = 6;
   public static final int DES3_CKSUM = 7;
   public static final int MD4_CKSUM = 8;
   public static final int NULL_CKSUM = 9;
   /**
    * The default encryption is DES3_CBC (5) and the default checksum is MD4_CKSUM (8).
    */
   public static final int DEFAULT_ENC_TYPE = 5;
   public static final int DEFAULT_CKSUM_TYPE = 8;
   static final int MIN_ENC_TYPE = 2;
   static final int ALT_ENC_TYPE = 2;
   private int encryptionType;
   private int checksumType;
   private static final Debug debugLog = new Debug();
   private static final String[] typeNames;
   /**
    * These strings are unmasked once at class load and used as resource keys, message keys and
    * debug text; the calls below depend on their fixed indexes.
    */
   private static String[] encodedStrings = new String[]{
      decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars(""))
      , decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars(""))};

   /**
    * Both checks run before any field is set, and the checksum type is only checked once the
    * encryption type has passed.
    */
   public KrbEncChecksumPair(int encType, int cksumType) throws GSSException {
      if (!isValidEncType(encType)) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[2], new Integer[]{new Integer(encType)});
      }

      if (!isValidChecksumType(cksumType)) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[1], new Integer[]{new Integer(cksumType)});
      }

      this.encryptionType = encType;
      this.checksumType = cksumType;
      // Indexing typeNames is in range here because both numbers were validated above.
      debugLog.out(Debug.OPTS_CAT_QOP, encodedStrings[4] + typeNames[encType] + encodedStrings[3] + typeNames[cksumType]);
   }

   public int getEncryptionType() {
      return this.encryptionType;
   }

   public int getChecksumType() {
      return this.checksumType;
   }

   /**
    * Fills a general resource pattern with the encryption name first and the checksum name second.
    */
   public String toString() {
      PropertyResource prgi = PropertyResource.getGeneralInstance();
      String encName = typeNames[this.encryptionType];
      String cksumName = typeNames[this.checksumType];
      return prgi.getFormattedString(encodedStrings[0], new String[]{encName, cksumName});
   }

   /**
    * Returns the table name when the number is valid as either kind. Otherwise it looks up a
    * generic text in the general resources, so numbers such as 0 or 10 never index the table.
    */
   public static String typeName(int type) {
      return !isValidChecksumType(type) && !isValidEncType(type) ? PropertyResource.getGeneralInstance().getString(encodedStrings[15]) : typeNames[type];
   }

   public int getDefaultEncType() {
      return DEFAULT_ENC_TYPE;
   }

   public int getDefaultChecksumType() {
      return DEFAULT_CKSUM_TYPE;
   }

   /**
    * Only NULL_ENC (2), AES128_CTS (4) and DES3_CBC (5) pass.
    */
   public static boolean isValidEncType(int type) {
      return type == DES3_CBC || type == NULL_ENC || type == AES128_CTS;
   }

   public static boolean isValidChecksumType(int type) {
      return type == MD4_CKSUM || type == CRC32_CKSUM || type == DES3_CKSUM || type == NULL_CKSUM;
   }

   /**
    * For a number that is not a valid encryption type, the result is a fixed prefix followed by
    * the number; for example, 1 gives that prefix then "1".
    */
   public static String encTypeName(int type) {
      return isValidEncType(type) ? typeNames[type] : encodedStrings[5] + type;
   }

   public String getEncTypeName() {
      return encTypeName(this.encryptionType);
   }

   public static String checksumTypeName(int type) {
      return isValidChecksumType(type) ? typeNames[type] : encodedStrings[6] + type;
   }

   public String getChecksumTypeName() {
      return checksumTypeName(this.checksumType);
   }

   /**
    * The wire form puts the type's code in byte 0 and 0 in byte 1; for example, AES128_CTS (4)
    * becomes {17, 0} and DES3_CBC (5) becomes {4, 0}.
    */
   byte[] encodeEncType() throws GSSException {
      byte[] encTypeBytes = new byte[2];
      encTypeBytes[1] = 0;
      switch(this.encryptionType) {
      case DES_CBC_CRC:
         encTypeBytes[0] = 1;
         break;
      case NULL_ENC:
         encTypeBytes[0] = 0;
         break;
      case DES_CBC_MD5:
         encTypeBytes[0] = 2;
         break;
      case AES128_CTS:
         encTypeBytes[0] = 17;
         break;
      case DES3_CBC:
         encTypeBytes[0] = 4;
         break;
      // Any stored number without a wire code is reported as BAD_QOP with that number.
      default:
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[2], new Integer[]{new Integer(this.encryptionType)});
      }

      debugLog.out(Debug.OPTS_CAT_QOP, encodedStrings[8] + this.encryptionType + encodedStrings[7]);
      debugLog.out(Debug.OPTS_CAT_QOP, encTypeBytes);
      return encTypeBytes;
   }

   /**
    * Reverses encodeEncType. A null array, one shorter than two bytes, or a nonzero second byte
    * each report BAD_QOP. Bytes after index 1 are ignored, so {17, 0, 9} decodes to AES128_CTS
    * (4).
    */
   static int decodeEncType(byte[] encTypeBytes) throws GSSException {
      if (encTypeBytes == null) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[12]);
      }

      if (encTypeBytes.length < 2) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[10], new Integer[]{new Integer(encTypeBytes.length), new Integer(2)});
      }

      if (encTypeBytes[1] != 0) {
         // The error detail is the two byte values written as decimal text back to back; for
         // example, {4, 1} gives "41".
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[14], new String[]{Byte.toString(encTypeBytes[0]) + Byte.toString(encTypeBytes[1])});
      }

      // -1 is only a placeholder; the default branch below reports BAD_QOP instead of assigning a
      // type.
      int encType = -1;
      switch(encTypeBytes[0]) {
      case 0:
         encType = NULL_ENC;
         break;
      case 1:
         encType = DES_CBC_CRC;
         break;
      case 2:
         encType = DES_CBC_MD5;
         break;
      case 4:
         encType = DES3_CBC;
         break;
      case 17:
         encType = AES128_CTS;
         break;
      default:
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[14], new String[]{Byte.toString(encTypeBytes[0]) + Byte.toString(encTypeBytes[1])});
      }

      debugLog.out(Debug.OPTS_CAT_QOP, encodedStrings[8] + encType + encodedStrings[9]);
      debugLog.out(Debug.OPTS_CAT_QOP, encTypeBytes);
      return encType;
   }

   /**
    * Each checksum code also fills two bytes. NULL_CKSUM is the only one whose second byte is not
    * 0: both of its bytes are -1 (0xFF).
    */
   byte[] encodeChecksumType() throws GSSException {
      byte[] checksumTypeBytes = new byte[2];
      if (this.checksumType == MD4_CKSUM) {
         checksumTypeBytes[0] = 2;
         checksumTypeBytes[1] = 0;
      } else if (this.checksumType == CRC32_CKSUM) {
         checksumTypeBytes[0] = 0;
         checksumTypeBytes[1] = 0;
      } else if (this.checksumType == DES3_CKSUM) {
         checksumTypeBytes[0] = 16;
         checksumTypeBytes[1] = 0;
      } else if (this.checksumType == NULL_CKSUM) {
         checksumTypeBytes[0] = -1;
         checksumTypeBytes[1] = -1;
      } else {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[1], new Integer[]{new Integer(this.checksumType)});
      }

      debugLog.out(Debug.OPTS_CAT_QOP, encodedStrings[13] + this.checksumType + encodedStrings[7]);
      debugLog.out(Debug.OPTS_CAT_QOP, checksumTypeBytes);
      return checksumTypeBytes;
   }

   /**
    * Uses the same null and length checks as decodeEncType, but both bytes must match a known pair
    * exactly. For example, {2, 0} gives MD4_CKSUM (8) and {-1, -1} gives NULL_CKSUM (9); bytes
    * after index 1 are ignored.
    */
   static int decodeChecksumType(byte[] checksumTypeBytes) throws GSSException {
      int checksumType = -1;
      if (checksumTypeBytes == null) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[12]);
      }

      if (checksumTypeBytes.length < 2) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[10], new Integer[]{new Integer(checksumTypeBytes.length), new Integer(2)});
      }

      if (checksumTypeBytes[0] == 2 && checksumTypeBytes[1] == 0) {
         checksumType = MD4_CKSUM;
      } else if (checksumTypeBytes[0] == 0 && checksumTypeBytes[1] == 0) {
         checksumType = CRC32_CKSUM;
      } else if (checksumTypeBytes[0] == 16 && checksumTypeBytes[1] == 0) {
         checksumType = DES3_CKSUM;
      } else if (checksumTypeBytes[0] == -1 && checksumTypeBytes[1] == -1) {
         checksumType = NULL_CKSUM;
      } else {
         // Any other pair, such as {2, 1}, is reported with the detail "21".
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, encodedStrings[11], new String[]{Byte.toString(checksumTypeBytes[0]) + Byte.toString(checksumTypeBytes[1])});
      }

      debugLog.out(Debug.OPTS_CAT_QOP, encodedStrings[13] + checksumType + encodedStrings[9]);
      debugLog.out(Debug.OPTS_CAT_QOP, checksumTypeBytes);
      return checksumType;
   }

   // First stage of unmasking an embedded string: a single character is XORed on its own.
   private static char[] stringToChars(String masked) {
      // Only a one-character input is changed here; any other length is returned as is. The loop
      // always returns on its first pass.
      char[] chars = masked.toCharArray();

      while(true) {
         int c = chars.length;
         if (c != 1) {
            return chars;
         }

         if (c != 0) {
            chars[0] = (char)(chars[0] ^ 'e');
            return chars;
         }
      }
   }

   // Second stage: every character is XORed with a repeating five-value mask.
   private static String decodeStrings(char[] chars) {
      int i = 0;
      int j = chars.length;

      String decoded;
      // Works on the array in place and builds the string only once i reaches the length. For
      // example, index 7 uses 7 % 5 = 2, so its mask is 62.
      while(true) {
         char current;
         if (j > i) {
            current = chars[i];
         } else {
            decoded = new String(chars);
            break;
         }

         int mask;
         switch(i % 5) {
         case 0:
            mask = 85;
            break;
         case 1:
            mask = 35;
            break;
         case 2:
            mask = 62;
            break;
         case 3:
            mask = 47;
            break;
         default:
            mask = 101;
         }

         chars[i] = (char)(current ^ mask);
         ++i;
      }

      // Interning returns the shared instance for equal text.
      return decoded.intern();
   }

   static {
      // This block runs after the field initializers above, so encodedStrings is already filled
      // when entry 0 reuses encodedStrings[15]. Entries 1 to 9 line up with the type constants'
      // numbers.
      typeNames = new String[]{encodedStrings[15], decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars("")), decodeStrings(stringToChars(""))};
   }
}
