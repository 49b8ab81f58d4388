package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the elements of one mechanism: names, credentials and contexts.
 * A provider names its class under GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX
 * followed by the mechanism's OID.
 */
public interface MechanismFactory {

   GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

   GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

   GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
         int usage) throws GSSException;

   GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
         throws GSSException;

   GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

   GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext session) throws GSSException;

   GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;

   Oid[] getNameTypes() throws GSSException;
}
