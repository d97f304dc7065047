package com.amap.api.col.l3nst;

/**
 * Debug switch read by vu.
 */
public final class vs {
	public static boolean a = false;
}
