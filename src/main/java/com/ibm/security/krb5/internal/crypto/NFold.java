package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 5.1.
 */
public class NFold {

   private byte[] input;

   public NFold(String input) {
      this(input.getBytes(StandardCharsets.UTF_8));
   }

   public NFold(byte[] input) {
      this.input = input;
   }

   /**
    * Folds the input to size bytes: copies of the input, each rotated 13 bits
    * right of the one before, filled to the least common multiple of the two
    * lengths, then added in size-byte blocks with one's-complement addition.
    */
   public byte[] fold(int size) {
      int inBytes = input.length;
      int inBits = inBytes * 8;
      int lcm = inBytes * size / gcd(inBytes, size);
      byte[] out = new byte[size];
      int carry = 0;
      for (int i = lcm - 1; i >= 0; i--) {
         // the most significant bit of this output byte, in the input
         int msbit = ((inBits - 1) + (inBits + 13) * (i / inBytes)
               + (inBytes - i % inBytes) * 8) % inBits;
         int value = (((input[(inBytes - 1 - (msbit >>> 3)) % inBytes] & 0xFF) << 8)
               | (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xFF)) >>> ((msbit & 7) + 1);
         carry += (value & 0xFF) + (out[i % size] & 0xFF);
         out[i % size] = (byte) carry;
         carry >>>= 8;
      }
      // the end-around carry
      for (int i = size - 1; carry != 0 && i >= 0; i--) {
         carry += out[i] & 0xFF;
         out[i] = (byte) carry;
         carry >>>= 8;
      }
      return out;
   }

   private static int gcd(int a, int b) {
      return b == 0 ? a : gcd(b, a % b);
   }
}
