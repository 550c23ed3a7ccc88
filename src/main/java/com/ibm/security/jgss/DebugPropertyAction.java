package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that switches Debug on.
 */
class DebugPropertyAction implements PrivilegedAction<String>
{
	@Override
	public String run()
	{
		return System.getProperty(Debug.class.getName());
	}
}
