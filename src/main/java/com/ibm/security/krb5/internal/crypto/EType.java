package com.ibm.security.krb5.internal.crypto;

/**
 * The base of the Kerberos encryption types.
 */
public abstract class EType {
}
