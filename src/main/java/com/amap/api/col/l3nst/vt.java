package com.amap.api.col.l3nst;

/**
 * One record handed to vu: an id and its current value.
 */
public final class vt {
	private final long id;
	private final int value;

	public vt(long id, int value) {
		this.id = id;
		this.value = value;
	}

	public final long a() {
		return id;
	}

	public final int b() {
		return value;
	}
}
