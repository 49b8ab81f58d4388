package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, in milliseconds since the epoch; zero when not set.
 */
public class KerberosTime {

   /** The clock skew allowed, in seconds. */
   private static final int CLOCK_SKEW = 300;

   private long millis;

   public KerberosTime(long millis) {
      this.millis = millis;
   }

   public boolean isZero() {
      return millis == 0;
   }

   public boolean inClockSkew() {
      return Math.abs(millis - System.currentTimeMillis()) <= CLOCK_SKEW * 1000L;
   }

   public boolean greaterThan(KerberosTime time) {
      return millis > time.millis;
   }

   public boolean equals(Object other) {
      return (other instanceof KerberosTime) && ((KerberosTime) other).millis == millis;
   }

   public int hashCode() {
      return (int) (millis ^ (millis >>> 32));
   }
}
