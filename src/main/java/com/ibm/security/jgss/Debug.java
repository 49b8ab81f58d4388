/*
 * Provides category-filtered debug output for the security layer, using a BitSet of enabled
 * options. The constructors fill that BitSet from a system property that the static block reads
 * once, or take a BitSet from the caller. The out methods print only when on(category) allows,
 * putting each category's prefix before the message. The prefixes and the property tokens come
 * from string tables that the static initializers build through xorChars then xorToString, before
 * any instance exists. A failure while loading options or printing resets the BitSet to empty,
 * which turns all output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

   /**
    * OPTS_ALL and OPTS_OFF are control values, not message categories: out() ignores them, and set
    * and unset give them special meaning. The categories run from 3 to 11, so they fit the 12
    * entries of categoryPrefixes and the optionCount size.
    */
   public static final int OPTS_ALL = 1;
   public static final int OPTS_OFF = 2;
   
   public static final int OPTS_CAT_APPLICATION = 3;
   public static final int OPTS_CAT_CONTEXT = 4;
   public static final int OPTS_CAT_CREDENTIAL = 5;
   public static final int OPTS_CAT_MARSHAL = 6;
   public static final int OPTS_CAT_MIC = 7;
   public static final int OPTS_CAT_PROVIDER = 8;
   public static final int OPTS_CAT_WRAP = 9;
   public static final int OPTS_CAT_UNMARSHAL = 10;
   public static final int OPTS_CAT_QOP = 11;
   private final int optionCount = 12;
   
   // The default state, when no properties or targets are supplied,
   // will be to enable only application categories. Also note that
   // by default when overriding one or more categories everything
   // else is disabled too.
   
   private BitSet options = new BitSet(optionCount);
   private PrintStream out = System.out;
   /**
    * Renders byte arrays as a hex dump in out(int, byte[]); each Debug instance has its own
    * encoder.
    */
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   /**
    * Set once by the static block and shared by every instance; null when the property is absent
    * or could not be read, and loadOptions then defaults to application debugging.
    */
   private static String debugProperty;


   /**
    * If loadOptions throws, the message is printed and options is replaced by an empty BitSet, so
    * this instance reports nothing.
    */
   public Debug() {
      try {
         loadOptions();
      } catch (Exception ex) {
         System.out.println(strings[0] + ex.toString());
         options = new BitSet(optionCount);
      }
   }

   /**
    * A non-null BitSet is stored by reference, not copied, so later set and unset calls change the
    * caller's object until set(OPTS_OFF) or unset(OPTS_ALL) replaces it. Passing null reads the
    * shared property instead.
    */
   public Debug(BitSet newOptions) {
      try {
         if (newOptions != null)
            options = newOptions;
         else
            loadOptions();
      } catch (Exception ex) {
         System.out.println(strings[0] + ex.toString());
         BitSet bitSet = new BitSet(optionCount);
      }
   }


   /**
    * Control values return before on() is checked, so even with OPTS_ALL enabled they never print.
    * If printing throws, a message is printed and all options are cleared, which silences this
    * instance from then on.
    */
   public void out(int category, String msg) {
      if ((category == OPTS_ALL) || (category == OPTS_OFF))
         return;
      try {
         if (on(category)) {
            System.out.println(categoryPrefixes[category] + msg);
            System.out.flush();
         }
      } catch (Exception ex) {
         System.out.println(strings[36] + ex.toString());
         options = new BitSet(optionCount);
      }
   }

   /**
    * A null array prints the category prefix with a fixed placeholder text in place of a hex dump.
    * Failures clear the options in the same way as the String variant.
    */
   public void out(int category, byte[] msg) {
      if ((category == OPTS_ALL) || (category == OPTS_OFF))
         return;
      try {
         if (on(category)) {
            if (msg != null) {
               String out = hexEncoder.encodeBuffer(msg);
               System.out.println(categoryPrefixes[category] + out);
               System.out.flush();
            } else {
               System.out.println(categoryPrefixes[category] + strings[25]);
               System.out.flush();
            }
         }
      } catch (Exception ex) {
         System.out
               .println(strings[24] + ex.toString());
         options = new BitSet(optionCount);
      }
   }

   void outBytesTagged(int category, byte[] bytes, String tag) {
      out(category, bytes);
   }

   /**
    * True if OPTS_ALL or any single category bit is set; toString relies on this to tell a fully
    * disabled instance apart.
    */
   public boolean on() {
      return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
            || options.get(OPTS_CAT_CONTEXT)
            || options.get(OPTS_CAT_CREDENTIAL)
            || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
            || options.get(OPTS_CAT_PROVIDER)
            || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
   }

   /**
    * OPTS_ALL overrides the per-category bits, so with only OPTS_ALL set, on(OPTS_CAT_MIC) is
    * true.
    */
   public boolean on(int category) {
      return options.get(category) || options.get(OPTS_ALL);
   }

   /**
    * OPTS_OFF is never stored as a bit; it replaces the whole set with an empty one.
    */
   public void set(int option) {
      if (option == OPTS_OFF)
         options = new BitSet(optionCount);
      else
         options.set(option);
   }

   /**
    * Unsetting OPTS_ALL clears every bit, not just its own: starting from {ALL, MIC},
    * unset(OPTS_ALL) leaves nothing enabled, so MIC is off too.
    */
   public void unset(int option) {
      if (option == OPTS_OFF)
         return;
      if (option == OPTS_ALL)
         options = new BitSet(optionCount);
      else
         options.clear(option);
   }

   /**
    * With OPTS_ALL, or with nothing enabled, a single localized phrase is returned. Otherwise one
    * fixed label per enabled category is added to the class name, in declaration order.
    */
   public String toString() {
      String canon = getClass().getName() + ""; // heading
      if (options.get(OPTS_ALL)) {
         PropertyResource PR = PropertyResource.getGeneralInstance();
            canon = canon + PR.getString(strings[26]) + ""; //debugging all categories
            return canon;
      }
      if (on() == false) {
         PropertyResource PR = PropertyResource.getGeneralInstance();
         canon = canon +  PR.getString(strings[31]);
         return canon;
      }
      if(options.get(OPTS_CAT_APPLICATION))
         canon = canon + strings[9];
      if (options.get(OPTS_CAT_CONTEXT))
         canon = canon +strings[34];
      if(options.get(OPTS_CAT_CREDENTIAL))
         canon = canon + strings[32];
      if(options.get(OPTS_CAT_MARSHAL))
         canon = canon + strings[29];
      if(options.get(OPTS_CAT_MIC))
         canon = canon + strings[27];
      if(options.get(OPTS_CAT_PROVIDER))
         canon = canon + strings[35];
      if(options.get(OPTS_CAT_WRAP))
         canon = canon + strings[33];
      if(options.get(OPTS_CAT_UNMARSHAL))
         canon = canon + strings[30];
      if(options.get(OPTS_CAT_QOP))
         canon = canon + strings[28];

      canon = canon + ""; // tail
      return canon;
   }

   /**
    * Called only from the constructors. The property is split into tokens, and each token is
    * compared without regard to case against the alias strings of each option; unknown tokens are
    * skipped.
    */
   private void loadOptions()  {
      String chunk = null;
      if(debugProperty == null) {
         // Just account for the property not being used.
         // Default configuration will be application debugging.
         options.set(OPTS_CAT_APPLICATION);
         return;
      }
      // strings[7] supplies the delimiter characters for StringTokenizer. A property with no
      // tokens skips the loop and falls through to the application-only default.
      StringTokenizer st = new StringTokenizer(debugProperty,strings[7]);
      while (st.hasMoreTokens()) {
         chunk = st.nextToken();
         // The off token discards every category set by earlier tokens and returns before the
         // empty-set fallback, so debugging stays fully off and later tokens are never read.
         if (chunk.equalsIgnoreCase(strings[17])) {
            options = new BitSet(optionCount);
            return;
         }
         // The all token also returns at once, so any tokens after it are not parsed.
         if (chunk.equalsIgnoreCase(strings[4])) {
            options.set(OPTS_ALL);
            return;
         }
         if ((chunk.equalsIgnoreCase(strings[2]))||(chunk.equalsIgnoreCase(strings[9])))
            options.set(OPTS_CAT_APPLICATION);
         else if ((chunk.equalsIgnoreCase(strings[13]))||(chunk.equalsIgnoreCase(strings[22])))
            options.set(OPTS_CAT_CONTEXT);
         else if (chunk.equalsIgnoreCase(strings[11]))
            options.set(OPTS_CAT_WRAP);
         else if (chunk.equalsIgnoreCase(strings[10]))
            options.set(OPTS_CAT_MIC);
         else if ((chunk.equalsIgnoreCase(strings[19]))||(chunk.equalsIgnoreCase(strings[6])))
            options.set(OPTS_CAT_MARSHAL);
         else if ((chunk.equalsIgnoreCase(strings[16]))||(chunk.equalsIgnoreCase(strings[15])))
            options.set(OPTS_CAT_UNMARSHAL);
         else if ((chunk.equalsIgnoreCase(strings[1]))||(chunk.equalsIgnoreCase(strings[12]))||(chunk.equalsIgnoreCase(strings[21]))||(chunk.equalsIgnoreCase(strings[20])))
            options.set(OPTS_CAT_PROVIDER);
         else if ((chunk.equalsIgnoreCase(strings[8]))||(chunk.equalsIgnoreCase(strings[18]))||(chunk.equalsIgnoreCase(strings[5]))||(chunk.equalsIgnoreCase(strings[3])))
            options.set(OPTS_CAT_CREDENTIAL);
         else if (chunk.equalsIgnoreCase(strings[14]))
            options.set(OPTS_CAT_QOP);
         else if(chunk.equalsIgnoreCase(strings[23])){
            // The usage token prints the help text and ends the JVM with status 1, so nothing is
            // constructed.
            System.out.println(usageMessage);
            System.out.flush();
            System.exit(1);

         }

      }
      // Fall back to application debugging when no category was recognized.
      if (options.isEmpty())
         options.set(OPTS_CAT_APPLICATION);

   }
   /**
    * Indexed directly by category number, so entry i must stay aligned with the constant whose
    * value is i; entries 0 to 2 are only placeholders.
    */
   private static final String[] categoryPrefixes = {
      xorToString(xorChars("")), // Not used
      xorToString(xorChars("")), // Not used (all)
      xorToString(xorChars("")), // Not used (off)
      xorToString(xorChars("")), // application
      xorToString(xorChars("")), // context
      xorToString(xorChars("")), // credential
      xorToString(xorChars("")), // marshal
      xorToString(xorChars("")), // mic
      xorToString(xorChars("")), // provider
      xorToString(xorChars("")), // wrap
      xorToString(xorChars("")), // unmarshal
      xorToString(xorChars(""))      // qop
   };
   static {
      // Static initializers run in textual order, so categoryPrefixes is ready here but
      // usageMessage and strings are not; this block must not use them. A failed property read is
      // logged to standard error and leaves debugProperty null.
      try {
         debugProperty = (String) AccessController
         .doPrivileged (new DebugPropertyAction());
      } catch (Exception ex){
         //catch the exception instead of rethrow it
         System.err.println(xorToString(xorChars("")) + ex.toString());
         debugProperty = null;
      }
   }
   private static String usageMessage = xorToString(xorChars(""));
   
   private static String[] strings = {
      xorToString(xorChars("")), //0
      xorToString(xorChars("")), //1
      xorToString(xorChars("")), //2
      xorToString(xorChars("")), //3
      xorToString(xorChars("")), //4
      xorToString(xorChars("")), //5
      xorToString(xorChars("")), //6
      xorToString(xorChars("")), //7
      xorToString(xorChars("")), //8
      xorToString(xorChars("")), //9
      xorToString(xorChars("")), //10
      xorToString(xorChars("")), //11
      xorToString(xorChars("")), //12
      xorToString(xorChars("")), //13
      xorToString(xorChars("")), //14
      xorToString(xorChars("")), //15
      xorToString(xorChars("")), //16
      xorToString(xorChars("")), //17
      xorToString(xorChars("")), //18
      xorToString(xorChars("")), //19
      xorToString(xorChars("")), //20
      xorToString(xorChars("")), //21
      xorToString(xorChars("")), //22
      xorToString(xorChars("")), //23
      xorToString(xorChars("")), //24
      xorToString(xorChars("")), //25
      xorToString(xorChars("")), //26
      xorToString(xorChars("")), //27
      xorToString(xorChars("")), //28
      xorToString(xorChars("")), //29
      xorToString(xorChars("")), //30
      xorToString(xorChars("")), //31
      xorToString(xorChars("")), //32
      xorToString(xorChars("")), //33
      xorToString(xorChars("")), //34
      xorToString(xorChars("")), //35
      xorToString(xorChars(""))  //36
   };

/**
 * XORs each character in place with a key chosen by its index mod 5 (0:124, 1:14, 2:114, 3:63,
 * 4:60). For example, index 7 uses 7 % 5 = 2, so key 114. The result is interned, so equal results
 * share one instance.
 */
private static String xorToString(char[] value) {
   for(int i=0; i<value.length; i++){
      switch(i%5){
         case(1):
            value[i] = (char)(value[i] ^ 14);
            break;
         case(2):
            value[i] = (char)(value[i] ^ 114);
            break;
         case(3):
            value[i] = (char)(value[i] ^ 63);
            break;
         case(4):
            value[i] = (char)(value[i] ^ 60);
            break;
         default:
            value[i] = (char)(value[i] ^ 124);
            break;
      }
   }
return new String(value).intern();
}

/**
 * toCharArray gives a fresh array, which xorToString then changes in place. A one-character input
 * is XORed with 60 here and with 124 at index 0, a net XOR of 60 ^ 124 = 64.
 */
private static char[] xorChars(String s) {
   char[] ca = s.toCharArray();
   // only a single-character value gets this extra mask
   if (ca.length == 1)
      ca[0] = (char)(ca[0] ^ 60);
   return ca;
}
}
