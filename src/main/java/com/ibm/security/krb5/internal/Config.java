/*
 * Loads krb5.conf once into tables keyed by section name, or by realm name for blocks inside
 * [realms], and caches the result statically. getDefault reads the first value stored under a
 * name. The realm and KDC lookups first check the java.security.krb5.realm and
 * java.security.krb5.kdc system properties.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read once from krb5.conf: the file named by
 * java.security.krb5.conf, else /etc/krb5.conf. A missing file is an empty
 * configuration.
 */
public class Config {

   /**
    * Set only after a read succeeds; a read error throws and leaves it null, so the next call
    * tries the file again.
    */
   private static Config instance;

   // the entries of each [section], and of each realm's { } block in [realms]
   private Map<String, Map<String, List<String>>> tables = new HashMap<String, Map<String, List<String>>>();

   public static synchronized Config getInstance() throws KrbException {
      if (instance == null) {
         Config config = new Config();
         String fileName = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
         try {
            // A missing file is not an error: the empty Config is cached.
            if (new File(fileName).exists())
               config.read(fileName);
         } catch (IOException e) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC, "cannot read " + fileName + ": " + e, false);
         }
         instance = config;
      }
      return instance;
   }

   private void read(String fileName) throws IOException {
      BufferedReader reader = new BufferedReader(new FileReader(fileName));
      try {
         String section = null;
         String table = null;
         // The depth of { } nesting, which decides whether a line is a section header and which
         // table an entry goes to.
         int depth = 0;
         String line;
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
               continue;
            // A [name] line starts a section only outside braces.
            if (depth == 0 && line.startsWith("[") && line.endsWith("]")) {
               section = line.substring(1, line.length() - 1).trim();
               table = section;
            } else if (line.startsWith("}")) {
               depth--;
               if (depth == 0)
                  table = section;
            } else {
               int eq = line.indexOf('=');
               // A line with no '=' is skipped.
               if (eq == -1)
                  continue;
               String name = line.substring(0, eq).trim();
               String value = line.substring(eq + 1).trim();
               if (value.equals("{")) {
                  depth++;
                  // Within [realms], "EXAMPLE.ORG = {" switches the table to "EXAMPLE.ORG", so a
                  // later "kdc = host" is stored under that realm. Blocks in other sections keep
                  // the section's table.
                  if (depth == 1 && "realms".equals(section))
                     table = name;
               } else if (depth <= 1 && table != null) {
                  // A repeated name adds another value, and values keep their file order.
                  entries(table, name).add(value);
               }
            }
         }
      } finally {
         reader.close();
      }
   }

   private List<String> entries(String table, String name) {
      Map<String, List<String>> entries = tables.get(table);
      if (entries == null) {
         entries = new HashMap<String, List<String>>();
         tables.put(table, entries);
      }
      List<String> values = entries.get(name);
      if (values == null) {
         values = new ArrayList<String>();
         entries.put(name, values);
      }
      return values;
   }

   private List<String> values(String name, String table) {
      Map<String, List<String>> entries = tables.get(table);
      return entries == null ? null : entries.get(name);
   }

   /**
    * The value of name in [section], or in the { } block of that name in [realms].
    */
   public String getDefault(String name, String section) {
      List<String> values = values(name, section);
      // Only the first value counts. A stored list is never empty, because lists are made only
      // when a value is added.
      return values == null ? null : values.get(0);
   }

   public String getDefaultRealm() {
      String realm = System.getProperty("java.security.krb5.realm");
      return realm != null ? realm : getDefault("default_realm", "libdefaults");
   }

   /**
    * The realm's KDCs as host[:port], separated by spaces.
    */
   public String getKDCList(String realm) {
      String kdc = System.getProperty("java.security.krb5.kdc");
      // The kdc property applies only to the realm named by the realm property. With realm=A and
      // kdc=k, A gets "k" and every other realm is read from the file.
      if (kdc != null && realm.equals(System.getProperty("java.security.krb5.realm")))
         return kdc;
      List<String> kdcs = values("kdc", realm);
      // Several kdc lines become one string, such as "k1 k2:88".
      return kdcs == null ? null : String.join(" ", kdcs);
   }
}
