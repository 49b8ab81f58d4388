/*
 * Lists what one mechanism's security context must offer. The token and message methods work on a
 * slice of a caller's array, given as buffer, offset and length, and return new byte arrays. The
 * request methods set the wanted services and lifetime, and the matching get and is methods report
 * the states. Names and delegated credentials come back as mechanism-level SPI objects. The
 * Kerberos factory shown here throws UNAVAILABLE for every context request.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A security context as one mechanism holds it: the byte-array forms of
 * GSSContext.
 */
public interface GSSContextSpi {

   /**
    * Reads len bytes of the peer's token starting at offset.
    */
   byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException;

   byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException;

   boolean isEstablished();

   void dispose() throws GSSException;

   int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

   byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

   byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

   byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

   /**
    * Takes the token and the message as two separate slices, each with its own array, offset and
    * length.
    */
   void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
         int msgLen, MessageProp msgProp) throws GSSException;

   /**
    * Returns the context as bytes, the same form that MechanismFactory.getMechanismContext(byte[])
    * takes back.
    */
   byte[] export() throws GSSException;

   void requestMutualAuth(boolean state) throws GSSException;

   void requestReplayDet(boolean state) throws GSSException;

   void requestSequenceDet(boolean state) throws GSSException;

   void requestCredDeleg(boolean state) throws GSSException;

   void requestAnonymity(boolean state) throws GSSException;

   void requestConf(boolean state) throws GSSException;

   void requestInteg(boolean state) throws GSSException;

   void requestLifetime(int lifetime) throws GSSException;

   void setChannelBinding(ChannelBinding cb) throws GSSException;

   boolean getCredDelegState();

   boolean getMutualAuthState();

   boolean getReplayDetState();

   boolean getSequenceDetState();

   boolean getAnonymityState();

   boolean isTransferable() throws GSSException;

   boolean isProtReady();

   boolean getConfState();

   boolean getIntegState();

   int getLifetime();

   GSSNameSpi getSrcName() throws GSSException;

   GSSNameSpi getTargName() throws GSSException;

   GSSCredentialSpi getDelegCred() throws GSSException;

   boolean isInitiator() throws GSSException;
}
