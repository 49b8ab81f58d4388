/*
 * Opens one TCP connection to a KDC. The same timeout bounds both the connect and each read. send
 * writes the length and then the bytes; receive reads the length and then exactly that many bytes.
 * The caller closes the socket.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Exchanges messages with a KDC over TCP, each prefixed with its length as
 * four bytes, big-endian (RFC 4120 7.2.2).
 */
public class TCPClient {

   private Socket socket;

   public TCPClient(String host, int port, int timeoutMillis) throws IOException {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      // A KDC that stays silent makes receive throw SocketTimeoutException instead of blocking
      // forever.
      socket.setSoTimeout(timeoutMillis);
   }

   public void send(byte[] data) throws IOException {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(data.length);
      out.write(data);
      out.flush();
   }

   public byte[] receive() throws IOException {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      int length = in.readInt();
      // A prefix with its top bit set reads as negative and is rejected before any buffer is
      // allocated.
      if (length < 0)
         throw new IOException("invalid message length " + length);
      byte[] data = new byte[length];
      // Blocks until every byte has arrived; a stream that ends early throws EOFException.
      in.readFully(data);
      return data;
   }

   public void close() throws IOException {
      socket.close();
   }
}
