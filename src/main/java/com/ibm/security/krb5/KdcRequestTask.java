/*
 * Performs one network exchange with a single KDC as a PrivilegedExceptionAction, so that
 * KdcExchange.sendToKdc can run it under AccessController.doPrivileged. The constructor captures
 * the host, port, transport choice, timeout and request bytes, and run returns the raw reply
 * bytes. Over UDP it makes up to three attempts, then falls back to up to three TCP attempts; when
 * TCP is requested it uses TCP alone.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * This task is used by KdcExchange to make network communication in
 * privileged mode
 */
class KdcRequestTask implements PrivilegedExceptionAction {

    /**
     * Connection parameters are fixed at construction; the request array is kept as passed, not
     * copied.
     */
    private String host;
    private int port;
    private boolean useTcp;
    private int timeout;
    private byte[] request;

    /**
     * Debug message pieces built at class load by XORing each character with a five-value key that
     * cycles by position; only the TCP fallback log line uses them.
     */
    private static String[] strings;

    static {
        String encoded[] = {"", "", ""};
        String tmp_strings[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            tmp_strings[n] = new String(chars).intern();
        }
        strings = tmp_strings;
    }

    /**
     * Constructor
     *
     * @param host    host name/IP of the KDC
     * @param port    port number to contact the KDC
     * @param useTcp  if TCP is used
     * @param timeout connection timeout
     * @param request the bytes to be sent
     */
    public KdcRequestTask(String host, int port, boolean useTcp, int timeout,
                          byte[] request) {
        this.host = host;
        this.port = port;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.request = request;
    }

    public Object run() throws IOException, KrbException {
        byte[] retVal = null;
        // Maximum number of attempts to contact KDC.
        final int MAX_ATTEMPTS = 3;

        // UDP path: each attempt uses a fresh UDPClient, and an IOException from receive, such as
        // a timeout, leads to another attempt; after the third failure retVal is null.
        if (!useTcp) {
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                UDPClient comm = new UDPClient(host, port, timeout);
                comm.send(request);
                try {
                    retVal = comm.receive();
                } catch (IOException ioe) {
                    // no response was received, try again
                    if (i == MAX_ATTEMPTS) {
                        retVal = null;
                        break;
                    }
                    continue;
                } finally {
                    // Closed after every receive attempt, whether it succeeded or not.
                    comm.close();
                }
                // A received reply ends the loop at once.
                break;
            }
            // A null reply, from three failed receives or from receive returning null, switches to
            // TCP with its own three attempts.
            if (retVal == null) {
                // no reply over UDP, fall back to TCP
                new Krb5Debug(strings[0]
                        + Thread.currentThread().getName() + strings[2])
                        .out(Krb5Debug.KDC, strings[1]);
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    TCPClient comm = new TCPClient(host, port, timeout);
                    try {
                        comm.send(request);
                        // The first reply returned wins; failures before the third attempt are
                        // retried, and the third IOException reaches sendToKdc through
                        // doPrivileged.
                        return comm.receive();
                    } catch (IOException ioe) {
                        if (i == MAX_ATTEMPTS) {
                            throw ioe;
                        }
                    } finally {
                        comm.close();
                    }
                }
            }
        } else {
            // TCP-only path chosen by the caller, with the same three-attempt rule.
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                TCPClient comm = new TCPClient(host, port, timeout);
                try {
                    comm.send(request);
                    return comm.receive();
                } catch (IOException ioe) {
                    if (i == MAX_ATTEMPTS) {
                        throw ioe;
                    }
                } finally {
                    comm.close();
                }
            }
        }
        // Reached only with the UDP reply, since every TCP path returns or throws inside its loop.
        return retVal;
    }

}
