/*
 * Groups one GSSCredentialSpi element per mechanism OID, kept in insertion order so the first
 * mechanism added is the one getName() reports. Elements come from the manager's
 * createMechCredential, either for the mechanisms passed in, where any failure propagates, or,
 * when none are given, for each manager mechanism that succeeds. Whole-credential queries merge
 * the elements: remaining lifetime is the smallest among them and usage combines their initiate
 * and accept flags. Per-mechanism queries throw NO_CRED for a mechanism without an element, and
 * dispose releases each element and empties the map.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential: one element for each of its mechanisms.
 */
public class GSSCredentialImpl implements GSSCredential {

   private GSSManagerImpl manager;
   /**
    * LinkedHashMap keeps insertion order, which getMechs returns and getName() relies on for its
    * first mechanism.
    */
   private Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

   /**
    * Null name and mechanisms: the default name and lifetime for every mechanism that can supply
    * an element.
    */
   GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
      this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
   }

   GSSCredentialImpl(GSSManagerImpl manager, GSSName aName, int lifetime, Oid mech, int usage)
         throws GSSException {
      this(manager, aName, lifetime, mech == null ? null : new Oid[] { mech }, usage);
   }

   GSSCredentialImpl(GSSManagerImpl manager, GSSName aName, int lifetime, Oid[] mechs, int usage)
         throws GSSException {
      this.manager = manager;
      if (mechs != null) {
         // Explicit mechanisms: the first failure propagates out of the constructor, and init and
         // accept lifetimes both get the one lifetime value.
         for (int i = 0; i < mechs.length; i++)
            add(aName, lifetime, lifetime, mechs[i], usage);
         return;
      }
      // no mechanism given: each of the manager's that yields an element
      Oid[] all = manager.getMechs();
      for (int i = 0; i < all.length; i++) {
         // A failing mechanism is logged under the credential category and skipped, so the
         // credential may hold fewer elements than the manager lists.
         try {
            add(aName, lifetime, lifetime, all[i], usage);
         } catch (GSSException e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, "no credential for " + all[i] + ": " + e);
         }
      }
      // Empty only when every mechanism failed or the manager lists none.
      if (elements.isEmpty())
         I18NException.throwGSSException(GSSException.NO_CRED, 0, "no mechanism has a credential");
   }

   GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
      this.manager = manager;
      // The element's own mechanism becomes the only key, so getElement answers for exactly that
      // OID.
      elements.put(element.getMechanism(), element);
   }

   /**
    * The element of mech.
    */
   GSSCredentialSpi getElement(Oid mech) throws GSSException {
      GSSCredentialSpi element = elements.get(mech);
      if (element == null)
         I18NException.throwGSSException(GSSException.NO_CRED, 0, "no credential for mechanism {0}",
               new String[] { String.valueOf(mech) });
      return element;
   }

   public void dispose() throws GSSException {
      for (Iterator<GSSCredentialSpi> it = elements.values().iterator(); it.hasNext();)
         it.next().dispose();
      elements.clear();
   }

   public GSSName getName() throws GSSException {
      // After dispose the map is empty, so getMechs()[0] throws ArrayIndexOutOfBoundsException.
      return getName(getMechs()[0]);
   }

   public GSSName getName(Oid mech) throws GSSException {
      return manager.createName(getElement(mech).getName());
   }

   public int getRemainingLifetime() throws GSSException {
      // INDEFINITE_LIFETIME is Integer.MAX_VALUE, so any element lowers it; e.g. an element that
      // both initiates (3600 s) and accepts (600 s) gives 600. An empty credential returns
      // INDEFINITE_LIFETIME.
      int lifetime = INDEFINITE_LIFETIME;
      for (Iterator<GSSCredentialSpi> it = elements.values().iterator(); it.hasNext();) {
         GSSCredentialSpi element = it.next();
         if (element.isInitiatorCredential())
            lifetime = Math.min(lifetime, element.getInitLifetime());
         if (element.isAcceptorCredential())
            lifetime = Math.min(lifetime, element.getAcceptLifetime());
      }
      return lifetime;
   }

   public int getRemainingInitLifetime(Oid mech) throws GSSException {
      return getElement(mech).getInitLifetime();
   }

   public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
      return getElement(mech).getAcceptLifetime();
   }

   public int getUsage() throws GSSException {
      boolean initiate = false;
      boolean accept = false;
      for (Iterator<GSSCredentialSpi> it = elements.values().iterator(); it.hasNext();) {
         GSSCredentialSpi element = it.next();
         initiate |= element.isInitiatorCredential();
         accept |= element.isAcceptorCredential();
      }
      return usage(initiate, accept);
   }

   public int getUsage(Oid mech) throws GSSException {
      GSSCredentialSpi element = getElement(mech);
      return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
   }

   private static int usage(boolean initiate, boolean accept) {
      if (initiate && accept)
         return INITIATE_AND_ACCEPT;
      // With neither flag set this yields ACCEPT_ONLY, as for an empty credential.
      return initiate ? INITIATE_ONLY : ACCEPT_ONLY;
   }

   public Oid[] getMechs() throws GSSException {
      return elements.keySet().toArray(new Oid[elements.size()]);
   }

   public void add(GSSName aName, int initLifetime, int acceptLifetime, Oid mech, int usage)
         throws GSSException {
      // A mechanism already present is rejected with DUPLICATE_ELEMENT before any element is made,
      // leaving the existing one in place.
      if (elements.containsKey(mech))
         I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0,
               "the credential has an element for {0}", new String[] { mech.toString() });
      // A null name passes a null name element; otherwise the name is first converted to this
      // mechanism's element.
      GSSCredentialSpi element = manager.createMechCredential(
            aName == null ? null : ((GSSNameImpl) aName).getElement(mech),
            initLifetime, acceptLifetime, usage, mech);
      elements.put(mech, element);
   }

   /**
    * Equal when both hold the same mechanism set and each mechanism's name matches; lifetimes and
    * usage are not compared, and a GSSException during a name lookup counts as unequal.
    */
   public boolean equals(Object another) {
      if (!(another instanceof GSSCredentialImpl))
         return false;
      GSSCredentialImpl other = (GSSCredentialImpl) another;
      if (!elements.keySet().equals(other.elements.keySet()))
         return false;
      try {
         for (Iterator<Oid> it = elements.keySet().iterator(); it.hasNext();) {
            Oid mech = it.next();
            if (!getName(mech).equals(other.getName(mech)))
               return false;
         }
         return true;
      } catch (GSSException e) {
         return false;
      }
   }

   public int hashCode() {
      // Hashes only the mechanism set, which equal credentials share, so it stays consistent with
      // equals.
      return elements.keySet().hashCode();
   }
}
