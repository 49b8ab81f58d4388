/*
 * Sends the encoded Kerberos request in the request field to the KDCs configured for a realm and
 * stores the raw reply in response for subclasses to process. At class load it reads a default
 * timeout and a UDP size limit from Config. sendRequest picks UDP or TCP from the request size,
 * sendRequestWithTcp walks the realm's KDC list, and sendToKdc contacts one KDC through a
 * KdcRequestTask run under AccessController.doPrivileged. Subclasses must set request before
 * sending, and each sendToKdc call that returns normally overwrites response.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcExchange {

    /**
     * Standard Kerberos KDC port, used when a KDC entry has no positive port after a colon.
     */
    private static final int KDC_PORT = 88;

    /**
     * Class-wide default timeout in milliseconds, set once by the static initializer; in sendToKdc
     * a positive realm-specific value from getTimeout takes precedence.
     */
    public static int timeout;

    /**
     * Request length above which sendRequest uses TCP instead of UDP; -1 or 0 turns that switch
     * off.
     */
    private static int udpMaxSize;

    /** Maximum number of attempts to contact KDC. */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Set by a subclass; while it is null both send methods return without contacting any KDC.
     */
    protected byte[] request;
    /**
     * Reply bytes from the last sendToKdc call that returned normally; if every attempt throws,
     * the old value is kept.
     */
    protected byte[] response;

    /**
     * Built at class load by decodeToString. Index 0 is used as a Config key, 1 and 2 as exception
     * messages, and the rest as debug message pieces; this initializer runs before the static
     * block below, which reads strings[0].
     */
    private static String[] strings = {
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
    };

    static {
        // With -1, sendRequest stays on UDP unless the configuration supplies a positive size.
        udpMaxSize = -1;
        String str;
        int time = -1;
        // Any exception from Config is swallowed so that class loading goes on, and the defaults
        // below then apply.
        try {
            Config cfg = Config.getInstance();
            str = cfg.getDefault(strings[0],
                    decodeToString(decodeToChars("")));
            // parseTimeout yields -1 for missing, non-numeric or negative text, so for example
            // "abc" leaves time at -1.
            time = parseTimeout(str);
            // Parsed with the same rules; a value of 0 also keeps UDP in use, because sendRequest
            // requires udpMaxSize > 0.
            udpMaxSize = parseTimeout(cfg.getDefault(
                    decodeToString(decodeToChars("")),
                    decodeToString(decodeToChars(""))));
        } catch (Exception e) {
        }
        // Only a positive configured value replaces the 30-second default; 0 counts as unset.
        if (time > 0)
            timeout = time;
        else
            timeout = 30 * 1000; // 30 seconds

    }

    /**
     * Send the request to some KDC for the realm, and process the reply.
     *
     * @param realm in which to find the KDC, if null, the default realm.
     * @return the realm's KDC that responded properly to the request.
     */
    public String sendRequest(String realm)
            throws IOException, KrbException {

        // With udpMaxSize 1400, a 1500-byte request goes over TCP and a 1000-byte one goes over
        // UDP first.
        boolean useTcp = (udpMaxSize > 0)
                && (request != null) && (request.length > udpMaxSize);
        return sendRequestWithTcp(realm, useTcp);
    }

    public String sendRequestWithTcp(String realm, boolean useTcp)
            throws IOException, KrbException {
        if (request == null) {
            // no request to be sent, stop now
            return null;
        }

        String dfltKdc = null;
        Exception lastExc = null;
        Config cfg = Config.getInstance();
        // A null realm falls back to the configured default realm; if that is also null, the
        // exchange fails with strings[2].
        if (realm == null) realm = cfg.getDefaultRealm();
        if (realm == null) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC,
                    strings[2], false);
        }
        getTimeout(realm);

        String kdcList = cfg.getKDCList(realm);
        if (kdcList == null) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC,
                    strings[1] + realm, false);
        }
        // Entries are separated by whitespace, and each may be host or host:port; they are tried
        // in order until one sendToKdc call returns without throwing.
        StringTokenizer kdcs =
                new StringTokenizer(kdcList);
        while (kdcs.hasMoreTokens()) {
            dfltKdc = kdcs.nextToken();
            try {
                sendToKdc(realm, dfltKdc, useTcp);
                break;
            } catch (Exception e) {
                lastExc = e;
            }
        }
        // if there is no valid response
        if ((response == null) && (lastExc != null)) {
            // The exception is rethrown with its original type so callers can tell network
            // failures from protocol failures.
            if (lastExc instanceof IOException) {
                throw (IOException) lastExc;
            }
            throw (KrbException) lastExc;
        }
        // After a success, this is the KDC that answered.
        return dfltKdc;
    }

    /**
     * Send the request to a KDC for the realm, and process the reply.
     *
     * @param realm      whose timeout setting is used, or the default timeout if null.
     * @param kdcAndPort address and port of KDC
     * @param useTcp     true if sending using TCP only
     * @throws IOException   I/O exceptions
     * @throws KrbException  KRB exceptions
     */
    public void sendToKdc(String realm, String kdcAndPort, boolean useTcp)
            throws IOException, KrbException {

        if (request == null) {
            // no request to be sent, stop now
            return;
        }

        String kdc = null;
        int port = KDC_PORT;

        // This local shadows the static field: it holds the realm's configured value if positive,
        // otherwise the class default.
        int timeout = getTimeout(realm);

        // "kdc1:750" gives host kdc1 and port 750; "kdc1", "kdc1:0" and "kdc1:x" keep port 88,
        // because parseTimeout returns 0 or -1 and only positive values are taken.
        StringTokenizer st = new StringTokenizer(kdcAndPort, ":");
        kdc = st.nextToken();
        if (st.hasMoreTokens()) {
            int i = parseTimeout(st.nextToken());
            if (i > 0)
                port = i;
        }

        new Krb5Debug(strings[9] + Thread.currentThread().getName()
                + strings[6]).out(Krb5Debug.KDC, strings[4] + kdc
                + (useTcp ? strings[11] : strings[8])
                + port + strings[5] + timeout + strings[3]
                + MAX_ATTEMPTS + strings[10] + request.length);
        KdcRequestTask task = new KdcRequestTask(kdc, port, useTcp, timeout,
                request);

        try {
            // The network I/O runs inside doPrivileged, so the permission check stops at this
            // code's protection domain rather than reaching the callers.
            response = (byte[]) AccessController.doPrivileged(task);
            new Krb5Debug(strings[9]
                    + Thread.currentThread().getName()
                    + strings[6]).out(Krb5Debug.KDC,
                    strings[7] + (response != null ? response.length : 0));
        } catch (PrivilegedActionException pae) {
            // doPrivileged wraps checked exceptions, so they are unwrapped and rethrown as the
            // IOException or KrbException that run declares.
            Exception ie = pae.getException();
            if (ie instanceof IOException) {
                throw (IOException) ie;
            } else {
                throw (KrbException) ie;
            }
        }
        new Krb5Debug(strings[9] + Thread.currentThread().getName()
                + strings[6]).out(Krb5Debug.KDC, strings[7]
                + (response != null ? response.length : 0));
    }

    /**
     * Looks up the key strings[0] for the realm via Config.getDefault(key, realm); a positive
     * number wins, and otherwise the class default is returned, including after any Config
     * exception.
     */
    private int getTimeout(String realm) {
        int time = timeout;

        // if the configfile contains a value, override the
        // class default.
        if (realm == null) return time;
        String str;
        int i = -1;
        try {
            str = Config.getInstance().getDefault(strings[0], realm);
            i = parseTimeout(str);
        } catch (Exception e) {
        }
        if (i > 0) time = i;
        return time;
    }


    /**
     * Parses a non-negative decimal integer, giving -1 for null, unparsable or negative text:
     * "5000" gives 5000, "0" gives 0 and "-5" gives -1. It also parses ports and the UDP size
     * limit.
     */
    private static int parseTimeout(String s) {
        if (s == null) return -1;
        int time = -1;
        try {
            time = Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
        if (time >= 0) return time;
        return -1;
    }

    /**
     * Returns the argument's characters; a one-character string first has that character XORed
     * with 0x75, before decodeToString applies its own pass.
     */
    private static char[] decodeToChars(String encoded) {
        char[] tmp = encoded.toCharArray();
        // a single character is additionally masked
        if (tmp.length == 1) {
            tmp[0] = (char) (tmp[0] ^ 0x75);
        }
        return tmp;
    }

    /**
     * XORs each character in place with a key that cycles through five characters by position,
     * then returns the interned result; the passed array is modified.
     */
    private static String decodeToString(char decodingInProgress[])
    {
        char decoded[] = decodingInProgress;
        int len = decodingInProgress.length;
        for(int i = 0; len > i; i++)
        {
            char keyChar;
            switch(i % 5)
            {
            case 0:
                keyChar = '}';
                break;

            case 1:
                keyChar = 'Q';
                break;

            case 2:
                keyChar = 'n';
                break;

            case 3:
                keyChar = 'a';
                break;

            default:
                keyChar = 'u';
                break;
            }
            decoded[i] = (char)(decodingInProgress[i] ^ keyChar);
        }
        return (new String(decoded)).intern();
    }
}
