package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the system property that switches Krb5Debug on.
 */
class GetDebugPropertyAction implements PrivilegedAction<String> {

	@Override
	public String run() {
		return System.getProperty(Krb5Debug.class.getName());
	}
}
