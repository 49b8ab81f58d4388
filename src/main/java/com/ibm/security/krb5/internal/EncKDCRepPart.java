/*
 * Holds the decrypted part of a KDC reply as public fields: the session key, the server's name and
 * realm, the client addresses, the ticket flags, and the start, end and renew-until times. The
 * constructor stores each argument as given, without checks or copies.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.util.BitSet;
import java.util.List;

public class EncKDCRepPart {

   public EncryptionKey key;
   public PrincipalName sname;
   public String srealm;
   public List<InetAddress> caddr;
   /** The ticket flags, by the same bit numbers as the KDC options. */
   public BitSet flags;
   public KerberosTime starttime;
   public KerberosTime endtime;
   public KerberosTime renewTill;

   public EncKDCRepPart(EncryptionKey key, PrincipalName sname, String srealm,
         List<InetAddress> caddr, BitSet flags, KerberosTime starttime,
         KerberosTime endtime, KerberosTime renewTill) {
      this.key = key;
      this.sname = sname;
      this.srealm = srealm;
      this.caddr = caddr;
      this.flags = flags;
      this.starttime = starttime;
      this.endtime = endtime;
      this.renewTill = renewTill;
   }
}
