/*
 * Holds one permission name as a constant string in a nested class.
 */
package com.miredex;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "com.miredex.permission.C2D_MESSAGE";
	}
}
