/*
 * A privileged action that reads a system property whose name is decoded once in the static block.
 * createPrincipal runs it through AccessController.doPrivileged, and a non-null result is used as
 * the service realm.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class KrbConfigPropertyAction implements PrivilegedAction {
	private final Krb5PrincipalName owner;

	private static String propertyName;

	// decodes the masked property name
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 34;
				break;
			case 2:
				key = 90;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 105;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		propertyName = new String(chars).intern();
	}

	KrbConfigPropertyAction(Krb5PrincipalName owner) {
		this.owner = owner;
	}

	public Object run() {
		// Returns null when the property is unset, and createPrincipal then falls back to
		// configuration lookups.
		return System.getProperty(propertyName);
	}
}
