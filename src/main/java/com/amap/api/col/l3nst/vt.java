package com.amap.api.col.l3nst;

/**
 * One record handed to vu: an id and its current value.
 */
public final class vt {
	private final long a;
	private final int b;

	public vt(long id, int value) {
		a = id;
		b = value;
	}

	public final long a() {
		return a;
	}

	public final int b() {
		return b;
	}
}
