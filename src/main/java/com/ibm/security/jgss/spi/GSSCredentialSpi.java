/*
 * Describes the credential one mechanism holds: its name, separate initiate and accept lifetimes,
 * which roles it can play, and disposal. Krb5Credential builds one from the tickets and keys held
 * by a Subject.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential as one mechanism holds it.
 */
public interface GSSCredentialSpi {

   GSSNameSpi getName() throws GSSException;

   int getInitLifetime() throws GSSException;

   int getAcceptLifetime() throws GSSException;

   boolean isInitiatorCredential() throws GSSException;

   boolean isAcceptorCredential() throws GSSException;

   Oid getMechanism();

   void dispose() throws GSSException;
}
