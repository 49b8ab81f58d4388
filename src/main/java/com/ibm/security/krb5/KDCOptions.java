package com.ibm.security.krb5;

import java.util.BitSet;

/**
 * The options of a KDC request, by their RFC 4120 bit numbers.
 */
public class KDCOptions extends BitSet {

   private static final long serialVersionUID = 1L;

   public static final int RENEWABLE = 8;
   public static final int RENEWABLE_OK = 27;
}
