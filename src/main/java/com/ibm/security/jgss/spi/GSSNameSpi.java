package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism holds it.
 */
public interface GSSNameSpi {

   Provider getProvider();

   boolean equals(GSSNameSpi other) throws GSSException;

   /** The mechanism's own part of an exported name. */
   byte[] export() throws GSSException;

   Oid getMechanism();

   String toString();

   boolean isAnonymousName();

   Oid getStringNameType() throws GSSException;
}
