/*
 * Wraps a Kerberos PrincipalName as a GSS-API mechanism name and converts between GSS name types
 * and Kerberos numeric name types. String names go through init, which checks the name type, and
 * then createPrincipal. Host-based service names are canonicalized through DNS and given a realm
 * found from a system property, the configuration or the host's domain. User names without '@' get
 * the configured default realm. Exported tokens are read by parseExportedName, which reverses
 * export's 4-byte big-endian length prefix. The static strings table must be filled before the
 * static block builds the accepted name-type list.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5PrincipalName implements GSSNameSpi {
	/**
	 * Stays null only if construction failed; methods that read it check for null and return null,
	 * an empty array or false instead.
	 */
	private PrincipalName principalName = null;

	private byte[] tokenId = { 4, 1 };

	private Debug debug = new Debug();

	/**
	 * Built in the static block from strings[32]; if the Oid cannot be parsed, the error is only
	 * logged and this stays null.
	 */
	private static Oid principalNameType;

	/**
	 * The name types that init accepts; oidForNameType maps back only to NT_USER_NAME and
	 * NT_HOSTBASED_SERVICE.
	 */
	private static final Oid[] nameTypes;

	/**
	 * Indexed by position for message keys and literals. Java runs static initializers in textual
	 * order, so this declaration must stay above the static block, which reads strings[32].
	 */
	private static String[] strings = { decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };

	public Provider getProvider() {
		return Krb5MechFactory.getKrb5Provider();
	}

	/**
	 * Returns false for names of another mechanism, for anonymous names, or when either side has
	 * no principal; otherwise PrincipalName.equals decides.
	 */
	public boolean equals(GSSNameSpi other) throws GSSException {
		if ((other == null)
				|| (!(other instanceof Krb5PrincipalName))
				|| (isAnonymousName()) || (other.isAnonymousName()))
			return false;
		Krb5PrincipalName otherName = (Krb5PrincipalName) other;
		if ((this.principalName == null)
				|| (otherName.principalName == null))
			return false;
		return this.principalName.equals(otherName.principalName);
	}

	/**
	 * Layout is a 4-byte big-endian byte count followed by the name bytes in the charset named by
	 * strings[3], or the platform default if that fails. For example, a 13-byte name gives 00 00
	 * 00 0D followed by those 13 bytes.
	 */
	public byte[] export() throws GSSException {
		if (this.principalName == null)
			return new byte[0];
		try {
			String str = this.principalName.toString();
			byte[] nameBytes;
			try {
				nameBytes = str.getBytes(strings[3]);
			} catch (Exception e) {
				nameBytes = str.getBytes();
			}
			int length = nameBytes.length;

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The shifts write the most significant byte first, which is the order
			// parseExportedName reads back.
			stream.write(length >>> 24 & 0xFF);
			stream.write(length >>> 16 & 0xFF);
			stream.write(length >>> 8 & 0xFF);
			stream.write(length >>> 0 & 0xFF);
			stream.write(nameBytes, 0, length);
			return stream.toByteArray();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[31],
					new String[] { e.toString() });
		}
		return null;
	}

	public Oid getMechanism() {
		return Krb5MechFactory.getMechanismOid();
	}

	public String toString() {
		if (this.principalName != null)
			return this.principalName.toString();
		return null;
	}

	public boolean isAnonymousName() {
		return false;
	}

	static Oid[] getNameTypes() {
		return nameTypes;
	}

	/**
	 * Reverses export: for the token {0,0,0,3,'a','b','c'} the prefix gives length 3, the name
	 * starts at offset 4, and the token must hold at least 7 bytes. Bytes after the declared
	 * length are ignored.
	 */
	private PrincipalName parseExportedName(byte[] token) throws GSSException {
		int offset = 0;
		if (token.length < offset + 4)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0],
					new Integer[] { new Integer(token.length) });
		int length = ((token[(offset + 0)] & 0xFF) << 24) + ((token[(offset + 1)] & 0xFF) << 16)
				+ ((token[(offset + 2)] & 0xFF) << 8)
				+ ((token[(offset + 3)] & 0xFF) << 0);

		offset += 4;
		if (token.length < offset + length) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0],
					new Integer[] { new Integer(token.length) });
		}

		byte[] nameBytes = new byte[length];
		System.arraycopy(token, offset, nameBytes, 0, length);

		String name;
		try {
			name = new String(nameBytes, strings[3]);
		} catch (Exception e) {
			name = new String(nameBytes);
		}

		this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
				strings[4] + name);
		try {
			// A KrbException's return code becomes the minor status; any other exception is
			// reported with minor status 0.
			return new PrincipalName(name);
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[2],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1],
					new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * A null name type defaults to NT_USER_NAME. Accepted types that createPrincipal does not
	 * branch on, such as the export name type, skip realm handling and get Kerberos type 0 from
	 * nameTypeOf.
	 */
	private void init(String name, Oid nameType) throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7]);
		}

		if (nameType == null)
			nameType = GSSName.NT_USER_NAME;
		else if (!nameType.containedIn(getNameTypes())) {
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[21],
					new String[] { nameType.toString() });
		}

		createPrincipal(name, nameType);
	}

	Krb5PrincipalName(String name, Oid nameType) throws GSSException {
		init(name, nameType);
	}

	/**
	 * An export-name token goes straight to parseExportedName and skips init, so it gets no
	 * name-type check and no canonicalization. Any other bytes are decoded to a string and handled
	 * like the String constructor.
	 */
	Krb5PrincipalName(byte[] nameBytes, Oid nameType) throws GSSException {
		if (nameBytes == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7]);
		}

		if ((nameType != null) && (nameType.equals(GSSName.NT_EXPORT_NAME))) {
			this.principalName = parseExportedName(nameBytes);
			return;
		}

		String str;
		try {
			str = new String(nameBytes, strings[3]);
		} catch (UnsupportedEncodingException e) {
			str = new String(nameBytes);
		}

		init(str, nameType);
	}

	/**
	 * Takes the given principal as it is, with no check beyond null.
	 */
	Krb5PrincipalName(PrincipalName principal) throws GSSException {
		if (principal == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7]);
		}

		this.principalName = principal;
	}

	private void createPrincipal(String name, Oid nameType) throws GSSException {
		if ((nameType.equals(GSSName.NT_HOSTBASED_SERVICE))
				|| (nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))) {
			String serviceName = canonicalizeServiceName(name);
			this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
					strings[12] + serviceName);

			int atIndex = serviceName.indexOf('@');
			if (atIndex == -1) {
				String messageArg = strings[8];
				I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[18],
						new String[] { messageArg, serviceName });
			}

			// canonicalizeServiceName rejects a second '@', so this replaces only the separator,
			// and atIndex still marks it after replacement.
			String principalPart = serviceName.replace('@', '/');
			String host = principalPart.substring(atIndex + 1);
			this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
					strings[13] + host);

			Config config = null;
			try {
				config = Config.getInstance();
			} catch (KrbException e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9],
						new String[] { e.toString() });
			}

			// A non-null system property overrides every configuration lookup below.
			String realm = (String) AccessController.doPrivileged(new KrbConfigPropertyAction(this));

			if (realm == null) {
				realm = config.getDefault(host, strings[17]);
			}

			if (realm == null) {
				String domain = null;

				this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[16]);
				int dotIndex;
				if ((dotIndex = host.indexOf('.')) != -1) {
					domain = host.substring(dotIndex);
				}

				if (domain != null) {
					this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
							strings[14] + domain);

					realm = config.getDefault(domain, strings[17]);

					if (realm == null) {
						this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10]);
						// fall back to the domain without its leading dot, upper-cased
						realm = domain.substring(1).toUpperCase();
					}
				} else {
					this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19]);
					realm = config.getDefault(strings[6], strings[5]);
				}
			}

			if (realm == null) {
				I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[11],
						new String[] { principalPart });
			}

			this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
					strings[20] + realm);

			name = principalPart + "@" + realm;
		} else if (nameType.equals(GSSName.NT_USER_NAME)) {
			Config config = null;
			try {
				config = Config.getInstance();
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9],
						new String[] { e.toString() });
			}

			if (name.indexOf('@') == -1) {
				name = name + "@"
						+ config.getDefault(strings[6], strings[5]);
			}
		}

		int krbNameType = nameTypeOf(nameType);
		try {
			this.principalName = new PrincipalName(name, krbNameType);
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[2],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1],
					new String[] { e.toString() });
		}

		this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
				strings[15] + this.principalName.toString());
	}

	/**
	 * An unsupported Kerberos type is passed on as a BAD_NAMETYPE GSSException; any other
	 * exception is printed and yields null.
	 */
	public Oid getStringNameType() throws GSSException {
		if (this.principalName == null) {
			return null;
		}
		try {
			int krbNameType = this.principalName.getNameType();

			this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
					strings[29] + krbNameType);

			return oidForNameType(krbNameType);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both host-based OIDs map to 3 in nameTypeOf, so a name created with the RFC 2743 OID reports
	 * NT_HOSTBASED_SERVICE here. The principal-name OID reports NT_USER_NAME.
	 */
	private static Oid oidForNameType(int krbNameType) throws GSSException {
		Oid oid = null;

		switch (krbNameType) {
		case PrincipalName.KRB_NT_PRINCIPAL:
		case 0:
			oid = GSSName.NT_USER_NAME;
			break;
		case 3:
			oid = GSSName.NT_HOSTBASED_SERVICE;
			break;
		default:
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[30],
					new Integer[] { new Integer(krbNameType) });
		}

		return oid;
	}

	/**
	 * Types without a mapping, such as the export name, return 0.
	 */
	private static int nameTypeOf(Oid nameType) throws GSSException {
		int krbNameType = 0;

		if ((nameType.equals(GSSName.NT_USER_NAME))
				|| (nameType.equals(principalNameType)))
			krbNameType = PrincipalName.KRB_NT_PRINCIPAL;
		else if ((nameType.equals(GSSName.NT_HOSTBASED_SERVICE))
				|| (nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))) {
			krbNameType = 3;
		}
		return krbNameType;
	}

	/**
	 * Without '@', the whole string is the service and the host is the local host. The leading-'@'
	 * check runs first so that charAt(atIndex - 1) never reads index -1. The host is resolved to
	 * an address and back to a name, and the given host is kept if lookup fails. The result is
	 * lower-cased. Exceptions other than GSSException, such as a failing local-host lookup, become
	 * FAILURE.
	 */
	private String canonicalizeServiceName(String name) throws GSSException {
		try {
			String separator = "@";
			String hostName;
			String service;
			int atIndex;
			if ((atIndex = name.indexOf('@')) == -1) {
				hostName = InetAddress.getLocalHost().getHostName();
				service = name;
			} else {
				if ((name.startsWith(separator)) || (name.endsWith(separator))) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[25],
							new String[] { name, separator });
				}
				if (name.charAt(atIndex - 1) == '\\') {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[24],
							new String[] { name, separator });
				}
				if (name.indexOf('@', atIndex + 1) != -1) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22],
							new String[] { name, separator });
				}
				hostName = name.substring(atIndex + 1);
				service = name.substring(0, atIndex);
			}

			String canonicalHostName;
			try {
				canonicalHostName = InetAddress.getByName(InetAddress.getByName(hostName).getHostAddress()).getHostName();

				this.debug.out(Debug.OPTS_CAT_CREDENTIAL,
						strings[27] + canonicalHostName);
			} catch (Exception e) {
				this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26]);
				canonicalHostName = null;
			}
			if (canonicalHostName != null)
				hostName = canonicalHostName;
			return service + separator + hostName.toLowerCase();
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[23],
					new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Falls back to the process-wide default realm when the principal carries no realm.
	 */
	String getRealm() {
		String str = null;
		if (this.principalName != null) {
			str = this.principalName.getRealmString();
		}
		if (str == null) {
			str = getDefaultRealm();
		}
		return str;
	}

	PrincipalName getPrincipal() {
		return this.principalName;
	}

	static String toPrincipalString(String name) throws GSSException {
		return toPrincipalName(name).toString();
	}

	/**
	 * A null name is replaced by strings[28] and then parsed as a host-based service, so it gets
	 * the same DNS canonicalization and realm search.
	 */
	static PrincipalName toPrincipalName(String name) throws GSSException {
		String str = name;

		if (str == null) {
			str = strings[28];
		}
		return new Krb5PrincipalName(str, GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
	}

	/**
	 * Returns null if the configuration cannot be loaded. Otherwise the RealmPropertyAction
	 * property is used, or the configuration default when that property is unset.
	 */
	static String getDefaultRealm() {
		Config config;
		try {
			config = Config.getInstance();
		} catch (KrbException e) {
			return null;
		}

		String str = (String) AccessController.doPrivileged(new RealmPropertyAction());
		if (str == null)
			str = config.getDefault(strings[6], strings[5]);
		return str;
	}

	// first decoding step: a single-character string gets its character masked
	private static char[] toChars(String masked) {
		char[] chars = masked.toCharArray();
		// Empty arrays and arrays of two or more characters pass through this step unchanged; the
		// array from toCharArray is changed in place.
		if (chars.length < 2) {
			if (chars.length == 0)
				return chars;

			chars[0] = (char) (chars[0] ^ 0x44);
		}
		return chars;
	}

	// second decoding step: every character is masked with a five-value key
	private static String decode(char[] chars) {
		// The key cycles with the position modulo 5, so position 7 uses the case-2 key. XOR with
		// the same key reverses itself.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 68;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		try {
			principalNameType = new Oid(strings[32]);
		} catch (Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decode(toChars("")) + e);
		}

		nameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE,
				GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME,
				GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
				principalNameType };
	}
}
