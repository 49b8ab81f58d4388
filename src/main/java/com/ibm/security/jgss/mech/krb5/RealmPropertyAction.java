/*
 * A privileged action that getDefaultRealm runs through AccessController.doPrivileged. A non-null
 * result overrides the configured default realm.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class RealmPropertyAction implements PrivilegedAction {
	private static String propertyName;

	// decodes the masked property name
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 24;
				break;
			case 3:
				key = 98;
				break;
			default:
				key = 30;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		propertyName = new String(chars).intern();
	}

	public Object run() {
		// Returns null when the property is unset.
		return System.getProperty(propertyName);
	}
}
