/*
 * Runs KdcExchange against two fake KDCs on loopback, one on UDP and one on TCP, each answering
 * with the request prefixed by its transport name. Before any test runs, a temporary krb5.conf set
 * through java.security.krb5.conf maps UDP.TEST, TCP.TEST and FAILOVER.TEST to those ports.
 * FAILOVER.TEST lists a port with nothing listening first. Each case sends a request and checks
 * which KDC address sendRequest returns and the response bytes left in the exchange.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KdcExchangeTest {
   private static DatagramSocket udpKdc;
   private static ServerSocket tcpKdc;
   private static File conf;

   /** An exchange that only sets its request, as one in the library would. */
   static class Exchange extends KdcExchange {
      Exchange(String request) {
         this.request = request.getBytes();
      }
   }

   @BeforeClass
   public static void startKdcs() throws Exception {
      InetAddress loopback = InetAddress.getByName("127.0.0.1");
      // Port 0 lets the system pick free ports; getLocalPort reads them back later for the config
      // file.
      udpKdc = new DatagramSocket(0, loopback);
      tcpKdc = new ServerSocket(0, 5, loopback);
      // Binding and then closing a socket leaves a port number with nothing listening, which
      // serves as FAILOVER.TEST's silent first KDC.
      ServerSocket closed = new ServerSocket(0, 5, loopback);
      int deadPort = closed.getLocalPort();
      closed.close();
      daemon(new Runnable() {
         public void run() {
            try {
               // Echoes each datagram with a udp: prefix; the loop ends when stopKdcs closes the
               // socket and receive throws.
               while (true) {
                  // A request longer than 1500 bytes would be cut to the buffer size; the requests
                  // sent here are a few bytes.
                  DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                  udpKdc.receive(packet);
                  byte[] reply = ("udp:" + new String(packet.getData(), 0, packet.getLength())).getBytes();
                  udpKdc.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
               }
            } catch (Exception closedDown) {
            }
         }
      });
      daemon(new Runnable() {
         public void run() {
            try {
               while (true) {
                  Socket socket = tcpKdc.accept();
                  DataInputStream in = new DataInputStream(socket.getInputStream());
                  // The TCP form frames each message with a four-byte big-endian length before the
                  // bytes, in both directions.
                  byte[] request = new byte[in.readInt()];
                  in.readFully(request);
                  byte[] reply = ("tcp:" + new String(request)).getBytes();
                  DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                  out.writeInt(reply.length);
                  out.write(reply);
                  // Handles one request per connection, then closes the socket.
                  socket.close();
               }
            } catch (Exception closedDown) {
            }
         }
      });
      conf = File.createTempFile("krb5", ".conf");
      FileWriter writer = new FileWriter(conf);
      // UDP.TEST is the default realm, which is used when sendRequest gets null.
      writer.write("[libdefaults]\n default_realm = UDP.TEST\n\n[realms]\n"
            + " UDP.TEST = {\n  kdc = 127.0.0.1:" + udpKdc.getLocalPort() + "\n }\n"
            + " TCP.TEST = {\n  kdc = 127.0.0.1:" + tcpKdc.getLocalPort() + "\n }\n"
            + " FAILOVER.TEST = {\n  kdc = 127.0.0.1:" + deadPort + "\n"
            + "  kdc = 127.0.0.1:" + udpKdc.getLocalPort() + "\n }\n");
      writer.close();
      System.setProperty("java.security.krb5.conf", conf.getPath());
      // A short timeout keeps the silent-KDC and TCP cases quick.
      KdcExchange.timeout = 300;
   }

   private static void daemon(Runnable kdc) {
      Thread thread = new Thread(kdc);
      // Daemon threads do not keep the JVM alive once the tests finish.
      thread.setDaemon(true);
      thread.start();
   }

   @AfterClass
   public static void stopKdcs() throws Exception {
      // Closing the sockets makes the blocked receive and accept calls throw, which ends both
      // loops.
      udpKdc.close();
      tcpKdc.close();
      conf.delete();
   }

   @Test
   public void replyComesOverUdp() throws Exception {
      Exchange exchange = new Exchange("as-req");
      // sendRequest returns the host and port of the KDC that answered.
      assertEquals("127.0.0.1:" + udpKdc.getLocalPort(), exchange.sendRequest(null));
      assertArrayEquals("udp:as-req".getBytes(), exchange.response);
   }

   @Test
   public void replyComesOverTcpWithoutUdpAnswer() throws Exception {
      Exchange exchange = new Exchange("tgs-req");
      // Nothing answers UDP at TCP.TEST's port, so the tcp: prefix shows the exchange moved on to
      // TCP.
      exchange.sendRequest("TCP.TEST");
      assertArrayEquals("tcp:tgs-req".getBytes(), exchange.response);
      Exchange tcpOnly = new Exchange("tcp-only");
      // The TCP path, taken directly here, reaches the same KDC with the same framing.
      tcpOnly.sendRequestWithTcp("TCP.TEST", true);
      assertArrayEquals("tcp:tcp-only".getBytes(), tcpOnly.response);
   }

   @Test
   public void silentKdcGivesWayToTheNext() throws Exception {
      Exchange exchange = new Exchange("as-req");
      // The dead first KDC gives no reply within the timeout, so both the answer and the returned
      // address come from the second, UDP, KDC.
      assertEquals("127.0.0.1:" + udpKdc.getLocalPort(), exchange.sendRequest("FAILOVER.TEST"));
      assertArrayEquals("udp:as-req".getBytes(), exchange.response);
   }

   @Test
   public void realmWithoutKdcIsRefused() {
      // A realm absent from the config has no KDC to try and ends in a KrbException with return
      // code 60.
      assertEquals(60, assertThrows(KrbException.class,
            () -> new Exchange("as-req").sendRequest("NOWHERE.TEST")).returnCode());
   }
}
