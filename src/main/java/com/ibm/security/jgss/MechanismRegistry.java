/*
 * Keeps an ordered list of provider preferences, each a Provider with one mechanism or null for
 * all it offers, starting with the provider from Krb5MechFactory.getKrb5Provider(). A provider
 * offers a mechanism when it has a property named by GSS_PROVIDER_PROPERTY_PREFIX plus the OID,
 * and that property's value is the MechanismFactory class to load. Lookups walk the list in order,
 * so earlier entries win: getFactory returns the first entry whose factory loads, and getMechs
 * lists each OID once, at its first position. The two add methods validate the new entry before
 * changing the list.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The providers a GSSManagerImpl takes its mechanisms from, in order: each
 * entry a provider and one of its mechanisms, or null for all of them.
 */
class MechanismRegistry {

   private List<Entry> entries = new ArrayList<Entry>();
   private Debug debug = new Debug();

   MechanismRegistry() {
      entries.add(new Entry(Krb5MechFactory.getKrb5Provider(), null));
   }

   MechanismFactory getFactory(Oid mech) {
      for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
         Entry entry = it.next();
         // An entry that offers mech but whose factory class fails to load is passed over, so a
         // later entry can still serve; null when none can.
         if (entry.offers(mech)) {
            MechanismFactory factory = entry.getFactory(mech);
            if (factory != null)
               return factory;
         }
      }
      return null;
   }

   Oid[] getMechs() {
      List<Oid> mechs = new ArrayList<Oid>();
      for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
         Oid[] offered = it.next().getMechs();
         for (int i = 0; i < offered.length; i++) {
            // contains drops repeats, keeping each OID at the position of the entry that first
            // offers it.
            if (!mechs.contains(offered[i]))
               mechs.add(offered[i]);
         }
      }
      return mechs.toArray(new Oid[mechs.size()]);
   }

   Oid[] getNamesForMech(Oid mech) throws GSSException {
      MechanismFactory factory = getFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH, 0, "no provider offers mechanism {0}",
               new String[] { String.valueOf(mech) });
      return factory.getNameTypes();
   }

   Oid[] getMechsForName(Oid nameType) {
      List<Oid> mechs = new ArrayList<Oid>();
      Oid[] all = getMechs();
      for (int i = 0; i < all.length; i++) {
         // A mechanism whose name types cannot be fetched is logged and left out rather than
         // failing the whole call, so the result may be empty.
         try {
            Oid[] nameTypes = getNamesForMech(all[i]);
            for (int j = 0; j < nameTypes.length; j++) {
               if (nameType.equals(nameTypes[j])) {
                  mechs.add(all[i]);
                  break;
               }
            }
         } catch (GSSException e) {
            debug.out(Debug.OPTS_CAT_PROVIDER, "no name types for " + all[i] + ": " + e);
         }
      }
      return mechs.toArray(new Oid[mechs.size()]);
   }

   // takes out every earlier preference of p, or with a mechanism the same pair
   void addProviderAtFront(Provider p, Oid mech) throws GSSException {
      // Validation runs first, so a rejected provider leaves the list unchanged. Providers match
      // by identity; with mech null all of p's entries go, otherwise only p's entry for that OID,
      // so [p:null] plus (p, X) at the front gives [p:X, p:null].
      Entry entry = newEntry(p, mech);
      for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
         Entry old = it.next();
         if (old.provider == p && (mech == null || mech.equals(old.mech)))
            it.remove();
      }
      entries.add(0, entry);
   }

   // ignored where an earlier preference already covers it: the same pair, or p with null
   void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
      Entry entry = newEntry(p, mech);
      for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
         Entry old = it.next();
         // Providers match by identity; an existing (p, X) entry does not block (p, null), so
         // [p:X] plus (p, null) at the end gives [p:X, p:null].
         if (old.provider == p && (old.mech == null || old.mech.equals(mech)))
            return;
      }
      entries.add(entry);
   }

   // checks that p offers the mechanism
   private Entry newEntry(Provider p, Oid mech) throws GSSException {
      Entry entry = new Entry(p, mech);
      // For null, p must list at least one mechanism property; otherwise it must offer that exact
      // OID.
      if (mech == null ? entry.getMechs().length == 0 : !entry.offers(mech))
         I18NException.throwGSSException(GSSException.BAD_MECH, 0, "provider {0} offers no mechanism {1}",
               new String[] { p.getName(), String.valueOf(mech) });
      return entry;
   }

   /**
    * One preference; factories keeps each MechanismFactory that loads, so its class is
    * instantiated once per entry and OID.
    */
   private class Entry {
      private final Provider provider;
      private final Oid mech;
      private final Map<Oid, MechanismFactory> factories = new HashMap<Oid, MechanismFactory>();

      Entry(Provider provider, Oid mech) {
         this.provider = provider;
         this.mech = mech;
      }

      boolean offers(Oid m) {
         // A mechanism-specific entry answers only for its own OID, and then only while the
         // provider still has the property.
         return (mech == null || mech.equals(m)) && provider.getProperty(
               GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + m) != null;
      }

      Oid[] getMechs() {
         if (mech != null)
            return new Oid[] { mech };
         List<Oid> mechs = new ArrayList<Oid>();
         // For a null entry, every key with the prefix whose remainder parses as an OID; malformed
         // keys are logged and skipped.
         for (Iterator<String> it = provider.stringPropertyNames().iterator(); it.hasNext();) {
            String key = it.next();
            if (key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
               try {
                  mechs.add(new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN)));
               } catch (GSSException e) {
                  debug.out(Debug.OPTS_CAT_PROVIDER, "not a mechanism OID: " + key);
               }
            }
         }
         return mechs.toArray(new Oid[mechs.size()]);
      }

      // made once from the class the provider names, then kept
      synchronized MechanismFactory getFactory(Oid m) {
         // synchronized because factories is a plain HashMap shared by concurrent lookups.
         MechanismFactory factory = factories.get(m);
         if (factory == null) {
            String className = provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + m);
            try {
               // Loaded and initialised through the provider's class loader; the class needs a
               // public no-argument constructor.
               factory = (MechanismFactory) Class.forName(className, true,
                     provider.getClass().getClassLoader()).getConstructor().newInstance();
               factories.put(m, factory);
            } catch (Exception e) {
               // A failure is logged and not cached, so null is returned now and the next call
               // tries again.
               debug.out(Debug.OPTS_CAT_PROVIDER, "cannot make " + className + ": " + e);
            }
         }
         return factory;
      }
   }
}
