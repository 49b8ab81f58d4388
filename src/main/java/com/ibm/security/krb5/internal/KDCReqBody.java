/*
 * Holds the fields of a KDC request: the client and server names, the realm, the addresses, the
 * options and three times. Each value is stored as passed and returned as the same reference, so
 * the caller's address list and option bits stay shared with this body. There are no setters.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.util.List;

public class KDCReqBody {

   private PrincipalName client;
   private PrincipalName server;
   private String realm;
   private List<InetAddress> addresses;
   /**
    * Bits numbered as in KDCOptions, for example RENEWABLE at 8 and RENEWABLE_OK at 27.
    */
   private KDCOptions options;
   private KerberosTime startTime;
   private KerberosTime endTime;
   /**
    * The renew-until time; a KerberosTime whose isZero is true means it is not set.
    */
   private KerberosTime renewableTillTime;

   public KDCReqBody(PrincipalName client, PrincipalName server, String realm,
         List<InetAddress> addresses, KDCOptions options, KerberosTime startTime,
         KerberosTime endTime, KerberosTime renewableTillTime) {
      this.client = client;
      this.server = server;
      this.realm = realm;
      this.addresses = addresses;
      this.options = options;
      this.startTime = startTime;
      this.endTime = endTime;
      this.renewableTillTime = renewableTillTime;
   }

   public PrincipalName getClient() {
      return client;
   }

   public PrincipalName getServer() {
      return server;
   }

   public String getRealm() {
      return realm;
   }

   public List<InetAddress> getAddresses() {
      return addresses;
   }

   public KDCOptions getOptions() {
      return options;
   }

   public KerberosTime getStartTime() {
      return startTime;
   }

   public KerberosTime getEndTime() {
      return endTime;
   }

   public KerberosTime getRenewableTillTime() {
      return renewableTillTime;
   }
}
