/*
 * Uses one connected datagram socket for each exchange with a KDC: send one packet, then wait up
 * to the timeout for one reply.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends one datagram to a KDC and waits, at most the timeout, for one back.
 */
public class UDPClient {

   /**
    * The largest UDP payload over IPv4: 65535, less 20 bytes of IP header and 8 of UDP header.
    */
   private static final int MAX_DATAGRAM_SIZE = 65507;

   private DatagramSocket socket;

   public UDPClient(String host, int port, int timeoutMillis) throws IOException {
      socket = new DatagramSocket();
      socket.setSoTimeout(timeoutMillis);
      // Connecting fixes the peer, so send needs no address and receive takes packets only from
      // that host and port.
      socket.connect(new InetSocketAddress(host, port));
   }

   public void send(byte[] data) throws IOException {
      socket.send(new DatagramPacket(data, data.length));
   }

   public byte[] receive() throws IOException {
      byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      // Trims the buffer to the bytes actually received.
      byte[] data = new byte[packet.getLength()];
      System.arraycopy(buffer, 0, data, 0, data.length);
      return data;
   }

   public void close() {
      socket.close();
   }
}
