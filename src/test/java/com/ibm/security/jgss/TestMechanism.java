/*
 * Supplies a self-contained MechanismFactory, registered by its OID through a Provider, that
 * GSSContextImplTest plugs into GSSManagerImpl. The factory builds Name, Credential and Context
 * elements: names are plain text, and credentials wrap a name with fixed lifetimes. An initiator
 * Context emits a token ending in its key byte, and the acceptor Context takes that last byte as
 * its key and answers with one byte. The initiator's next call, with non-empty input, completes
 * the exchange. From then on both sides share the key byte, which wrap, unwrap, getMIC and export
 * all read.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.util.zip.CRC32;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A small mechanism of a caller's own: names are strings, a context agrees on
 * a one-byte key that wrap XORs in and a MIC is a CRC32 under.
 */
public class TestMechanism implements MechanismFactory {
   /**
    * The OID string used both by the provider property and by every element this mechanism
    * reports.
    */
   static final String OID = "1.3.6.1.4.1.99999.1";

   static Oid oid() throws GSSException {
      return new Oid(OID);
   }

   static Provider provider() {
      // Provider's constructor is protected, hence the empty anonymous subclass.
      Provider provider = new Provider("TestMechanism", 1.0, "test mechanism") {
      };
      // The manager finds the factory for an OID through this property, so the value must be this
      // class's name.
      provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + OID, TestMechanism.class.getName());
      return provider;
   }

   static class Name implements GSSNameSpi {
      final String text;

      Name(String text) {
         this.text = text;
      }

      public Provider getProvider() {
         return null;
      }

      /**
       * Equal only to another Name with the same text; elements of other mechanisms never match.
       */
      public boolean equals(GSSNameSpi other) {
         return other instanceof Name && ((Name) other).text.equals(text);
      }

      public byte[] export() {
         // Exports the raw text bytes in the platform charset, which getNameElement(byte[], Oid)
         // decodes back.
         return text.getBytes();
      }

      public Oid getMechanism() {
         // oid() declares GSSException, so the checked exception is rethrown unchecked here.
         try {
            return oid();
         } catch (GSSException e) {
            throw new IllegalStateException(e);
         }
      }

      public String toString() {
         return text;
      }

      public boolean isAnonymousName() {
         return false;
      }

      public Oid getStringNameType() {
         return GSSName.NT_USER_NAME;
      }
   }

   static class Credential implements GSSCredentialSpi {
      final Name name;

      Credential(Name name) {
         this.name = name;
      }

      public GSSNameSpi getName() {
         return name;
      }

      /**
       * Returns fixed lifetimes: getCredentialElement keeps neither the requested lifetimes nor
       * the usage, so every credential reports both usages.
       */
      public int getInitLifetime() {
         return 60;
      }

      public int getAcceptLifetime() {
         return 60;
      }

      public boolean isInitiatorCredential() {
         return true;
      }

      public boolean isAcceptorCredential() {
         return true;
      }

      public Oid getMechanism() {
         return name.getMechanism();
      }

      public void dispose() {
      }
   }

   static class Context implements GSSContextSpi {
      final boolean initiator;
      final Name target;
      boolean established;
      byte key;

      Context(boolean initiator, Name target) {
         this.initiator = initiator;
         this.target = target;
      }

      /**
       * Only the first, empty call builds the initial token. A later call with input means the
       * peer's reply has arrived, so the context becomes established and sends no further token.
       */
      public byte[] initSecContext(byte[] in, int offset, int len) throws GSSException {
         if (len > 0) {
            established = true;
            return null;
         }
         // The fixed key both sides end up with, carried as the token's last byte.
         key = 0x5A;
         byte[] oid = oid().getDER();
         ByteArrayOutputStream token = new ByteArrayOutputStream();
         // Token layout: a fixed first byte, one length byte covering the OID's DER bytes plus the
         // key, then the DER OID, then the key.
         token.write(0x60);
         token.write(oid.length + 1);
         token.write(oid, 0, oid.length);
         token.write(key);
         return token.toByteArray();
      }

      public byte[] acceptSecContext(byte[] in, int offset, int len) {
         // Takes the input's last byte as the key, matching where initSecContext puts it; this
         // needs len to be at least one.
         key = in[offset + len - 1];
         established = true;
         // A one-byte reply is enough for the initiator's next call to see input and finish.
         return new byte[] { 1 };
      }

      public byte[] wrap(byte[] in, int offset, int len, MessageProp prop) {
         byte[] out = new byte[len];
         // XOR with the shared key keeps the length unchanged, which is why getWrapSizeLimit can
         // return maxTokenSize as it is.
         for (int i = 0; i < len; i++)
            out[i] = (byte) (in[offset + i] ^ key);
         return out;
      }

      public byte[] unwrap(byte[] in, int offset, int len, MessageProp prop) {
         // XOR undoes itself, so unwrapping is just wrapping again with the same key.
         return wrap(in, offset, len, prop);
      }

      public byte[] getMIC(byte[] in, int offset, int len, MessageProp prop) {
         CRC32 crc = new CRC32();
         // The key goes in first, so a MIC made under another key differs; update(int) uses only
         // the low eight bits.
         crc.update(key);
         crc.update(in, offset, len);
         // The CRC value is sent as its decimal digits, which verifyMIC compares as text.
         return Long.toString(crc.getValue()).getBytes();
      }

      public void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset, int msgLen,
            MessageProp prop) throws GSSException {
         // Recomputes the MIC over the message with this side's key and compares the two decimal
         // strings.
         if (!new String(token, tokOffset, tokLen).equals(new String(getMIC(msg, msgOffset, msgLen, prop))))
            throw new GSSException(GSSException.BAD_MIC);
      }

      public byte[] export() {
         // The key is the only state a peer needs, and getMechanismContext(byte[]) reads it back.
         return new byte[] { key };
      }

      public boolean isEstablished() {
         return established;
      }

      public GSSNameSpi getTargName() {
         return target;
      }

      public boolean isInitiator() {
         return initiator;
      }

      public GSSNameSpi getSrcName() {
         // Every context reports the same source name, which the acceptor check relies on.
         return new Name("client");
      }

      public GSSCredentialSpi getDelegCred() {
         return null;
      }

      public void dispose() {
      }

      public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) {
         return maxTokenSize;
      }

      public void requestMutualAuth(boolean state) {
      }

      public void requestReplayDet(boolean state) {
      }

      public void requestSequenceDet(boolean state) {
      }

      public void requestCredDeleg(boolean state) {
      }

      public void requestAnonymity(boolean state) {
      }

      public void requestConf(boolean state) {
      }

      public void requestInteg(boolean state) {
      }

      public void requestLifetime(int lifetime) {
      }

      public void setChannelBinding(ChannelBinding cb) {
      }

      public boolean getCredDelegState() {
         return false;
      }

      public boolean getMutualAuthState() {
         return false;
      }

      public boolean getReplayDetState() {
         return false;
      }

      public boolean getSequenceDetState() {
         return false;
      }

      public boolean getAnonymityState() {
         return false;
      }

      public boolean isTransferable() {
         return true;
      }

      public boolean isProtReady() {
         // Protection becomes available at the same moment as establishment.
         return established;
      }

      public boolean getConfState() {
         return true;
      }

      public boolean getIntegState() {
         return true;
      }

      public int getLifetime() {
         return GSSContext.INDEFINITE_LIFETIME;
      }
   }

   public GSSNameSpi getNameElement(String name, Oid nameType) {
      return new Name(name);
   }

   public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
      // Both name forms ignore the name type; the byte form decodes with the platform charset,
      // mirroring Name.export.
      return new Name(new String(name));
   }

   public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
         int usage) {
      // Casts without checking, so the name must come from this factory.
      return new Credential((Name) name);
   }

   public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime) {
      // Only the initiator form records a peer; the acceptor forms below leave the target null.
      return new Context(true, (Name) peer);
   }

   public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) {
      return new Context(false, null);
   }

   public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext session) {
      return new Context(false, null);
   }

   public GSSContextSpi getMechanismContext(byte[] exported) {
      Context context = new Context(false, null);
      // Reads the key from the first byte, which is all that Context.export writes, and treats the
      // imported context as already established.
      context.key = exported[0];
      context.established = true;
      return context;
   }

   public Oid[] getNameTypes() {
      // The only name type declared for this mechanism.
      return new Oid[] { GSSName.NT_USER_NAME };
   }
}
