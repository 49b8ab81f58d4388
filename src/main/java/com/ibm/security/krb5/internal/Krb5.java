/*
 * Holds the RFC 4120 error numbers used by the Kerberos exceptions here.
 */
package com.ibm.security.krb5.internal;

/**
 * RFC 4120 error codes.
 */
public class Krb5 {
   public static final int KRB_AP_ERR_SKEW = 37;
   public static final int KRB_AP_ERR_MODIFIED = 41;
   public static final int KRB_ERR_GENERIC = 60;
}
