/*
 * Puts one mechanism context, a GSSContextSpi, behind the GSSContext interface and forwards nearly
 * every call to it. An initiator or imported context gets its spi at construction. An acceptor's
 * spi stays null until the first acceptSecContext reads the mechanism OID from the initial token
 * and has the manager build a context from the matching credential element. Calls that need the
 * spi go through spi(), which throws NO_CONTEXT while it is null, whereas state queries answer
 * false or 0. Stream variants read the whole input into memory, call the byte-array form and write
 * any output token.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context; every call passes to the context of its mechanism.
 */
public class GSSContextImpl implements GSSContext {

   private GSSManagerImpl manager;
   /**
    * Null in an acceptor until its first token; export puts this OID's DER in front of the
    * exported context.
    */
   private Oid mech;
   /**
    * Null only for an acceptor before its first token; every forwarding call needs it set.
    */
   private GSSContextSpi spi;
   private GSSCredentialImpl myCred; // an acceptor's, until the first token names the mechanism

   // an initiator's
   GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
         throws GSSException {
      this.manager = manager;
      // A null mech falls back to the manager's first listed mechanism, and the peer and
      // credential elements below are both taken for that same OID.
      this.mech = (mech != null) ? mech : manager.getMechs()[0];
      // A credential given here must hold an element for this mechanism, or getElement throws
      // NO_CRED before any context is made.
      GSSCredentialSpi credElement = (myCred == null) ? null
            : ((GSSCredentialImpl) myCred).getElement(this.mech);
      // peer must be a GSSNameImpl; getElement converts it when its element belongs to another
      // mechanism.
      spi = manager.createMechContext(((GSSNameImpl) peer).getElement(this.mech), credElement,
            lifetime, this.mech);
   }

   // an acceptor's: the first token names the mechanism
   GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
      this.manager = manager;
      this.myCred = (GSSCredentialImpl) myCred;
   }

   // an imported one: the mechanism's DER OID, then the mechanism's exported context
   GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
      this.manager = manager;
      ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
      // Oid(InputStream) consumes only the DER OID and leaves the stream at the mechanism's
      // exported bytes, the reverse of export().
      mech = new Oid(in);
      // On a ByteArrayInputStream, available() is the count of bytes left, so this single read
      // copies the rest of the token.
      byte[] exported = new byte[in.available()];
      in.read(exported, 0, exported.length);
      spi = manager.createMechContext(exported, mech);
   }

   private GSSContextSpi spi() throws GSSException {
      if (spi == null)
         I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "the context has no mechanism yet");
      return spi;
   }

   // the mechanism OID of an initial token: 0x60, its length, then the DER OID
   private static Oid tokenMech(byte[] token, int offset, int len) throws GSSException {
      ByteArrayInputStream in = new ByteArrayInputStream(token, offset, len);
      // An empty token reads -1, which also fails this check and gives DEFECTIVE_TOKEN.
      if (in.read() != 0x60)
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "not an initial context token");
      // A length byte above 0x80 is the long form 0x8n followed by n length bytes, which are
      // skipped because only the OID is needed; e.g. 60 82 01 2C 06 ... reads 0x82, skips 2 bytes
      // and parses the OID from 06. Values up to 0x80 are taken as having no extra length bytes.
      int length = in.read();
      if (length > 0x80)
         in.skip(length - 0x80);
      return new Oid(in);
   }

   /**
    * Reads until end of stream, so the caller's stream must end before the token is processed; an
    * IOException becomes DEFECTIVE_TOKEN.
    */
   private static byte[] readAll(InputStream in) throws GSSException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
         return bytes.toByteArray();
      } catch (IOException e) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "cannot read the token: {0}",
               new String[] { e.toString() });
      }
      // Reached by no path, since throwGSSException always throws; the compiler still needs a
      // return.
      return null;
   }

   /**
    * A null token, meaning the mechanism has nothing to send, writes nothing and counts 0;
    * otherwise the count is the token length.
    */
   private static int writeAll(byte[] data, OutputStream out) throws GSSException {
      if (data == null)
         return 0;
      try {
         out.write(data);
         out.flush();
      } catch (IOException e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, "cannot write the token: {0}",
               new String[] { e.toString() });
      }
      return data.length;
   }

   public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
      return spi().initSecContext(inputBuf, offset, len);
   }

   /**
    * Returns the number of bytes written to outStream, 0 when the mechanism produced no token.
    */
   public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
      byte[] in = readAll(inStream);
      return writeAll(initSecContext(in, 0, in.length), outStream);
   }

   public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
      // Only the first call on an acceptor picks the mechanism; later tokens go straight to the
      // same spi even if they name another OID.
      if (spi == null) {
         mech = tokenMech(inToken, offset, len);
         // A held credential must have an element for the token's mechanism or getElement throws
         // NO_CRED; with no credential, null is passed as the element.
         spi = manager.createMechContext(myCred == null ? null : myCred.getElement(mech), mech);
      }
      return spi.acceptSecContext(inToken, offset, len);
   }

   public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
      byte[] in = readAll(inStream);
      writeAll(acceptSecContext(in, 0, in.length), outStream);
   }

   public boolean isEstablished() {
      return spi != null && spi.isEstablished();
   }

   /**
    * Does nothing when no mechanism context was ever made, as for an acceptor that never got a
    * token.
    */
   public void dispose() throws GSSException {
      if (spi != null)
         spi.dispose();
   }

   public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
      return spi().getWrapSizeLimit(qop, confReq, maxTokenSize);
   }

   public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
      return spi().wrap(inBuf, offset, len, msgProp);
   }

   public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
         throws GSSException {
      byte[] in = readAll(inStream);
      writeAll(wrap(in, 0, in.length, msgProp), outStream);
   }

   public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
      return spi().unwrap(inBuf, offset, len, msgProp);
   }

   public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
         throws GSSException {
      byte[] in = readAll(inStream);
      writeAll(unwrap(in, 0, in.length, msgProp), outStream);
   }

   public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
      return spi().getMIC(inMsg, offset, len, msgProp);
   }

   public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
         throws GSSException {
      byte[] in = readAll(inStream);
      writeAll(getMIC(in, 0, in.length, msgProp), outStream);
   }

   public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
         int msgLen, MessageProp msgProp) throws GSSException {
      spi().verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
   }

   public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
         throws GSSException {
      byte[] token = readAll(tokStream);
      byte[] msg = readAll(msgStream);
      verifyMIC(token, 0, token.length, msg, 0, msg.length, msgProp);
   }

   /**
    * Lays the token out as the mechanism's DER OID followed by the spi's exported bytes, the
    * layout the interprocess-token constructor reads back; e.g. an 11-byte DER OID and 200
    * exported bytes give a 211-byte token.
    */
   public byte[] export() throws GSSException {
      byte[] exported = spi().export();
      byte[] oid = mech.getDER();
      byte[] token = new byte[oid.length + exported.length];
      System.arraycopy(oid, 0, token, 0, oid.length);
      System.arraycopy(exported, 0, token, oid.length, exported.length);
      return token;
   }

   public void requestMutualAuth(boolean state) throws GSSException {
      spi().requestMutualAuth(state);
   }

   public void requestReplayDet(boolean state) throws GSSException {
      spi().requestReplayDet(state);
   }

   public void requestSequenceDet(boolean state) throws GSSException {
      spi().requestSequenceDet(state);
   }

   public void requestCredDeleg(boolean state) throws GSSException {
      spi().requestCredDeleg(state);
   }

   public void requestAnonymity(boolean state) throws GSSException {
      spi().requestAnonymity(state);
   }

   public void requestConf(boolean state) throws GSSException {
      spi().requestConf(state);
   }

   public void requestInteg(boolean state) throws GSSException {
      spi().requestInteg(state);
   }

   public void requestLifetime(int lifetime) throws GSSException {
      spi().requestLifetime(lifetime);
   }

   public void setChannelBinding(ChannelBinding cb) throws GSSException {
      spi().setChannelBinding(cb);
   }

   public boolean getCredDelegState() {
      return spi != null && spi.getCredDelegState();
   }

   public boolean getMutualAuthState() {
      return spi != null && spi.getMutualAuthState();
   }

   public boolean getReplayDetState() {
      return spi != null && spi.getReplayDetState();
   }

   public boolean getSequenceDetState() {
      return spi != null && spi.getSequenceDetState();
   }

   public boolean getAnonymityState() {
      return spi != null && spi.getAnonymityState();
   }

   public boolean isTransferable() throws GSSException {
      return spi().isTransferable();
   }

   public boolean isProtReady() {
      return spi != null && spi.isProtReady();
   }

   public boolean getConfState() {
      return spi != null && spi.getConfState();
   }

   public boolean getIntegState() {
      return spi != null && spi.getIntegState();
   }

   public int getLifetime() {
      return spi != null ? spi.getLifetime() : 0;
   }

   public GSSName getSrcName() throws GSSException {
      return manager.createName(spi().getSrcName());
   }

   public GSSName getTargName() throws GSSException {
      return manager.createName(spi().getTargName());
   }

   /**
    * Returns null for an acceptor before its first token instead of throwing NO_CONTEXT as the
    * forwarding calls do.
    */
   public Oid getMech() throws GSSException {
      return mech;
   }

   public GSSCredential getDelegCred() throws GSSException {
      GSSCredentialSpi delegCred = spi().getDelegCred();
      // A null delegated credential from the mechanism stays null rather than becoming an empty
      // credential.
      return delegCred == null ? null : manager.createCredentialImpl(delegCred);
   }

   public boolean isInitiator() throws GSSException {
      return spi().isInitiator();
   }
}
