package com.amap.api.col.l3nst;

import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.List;

/**
 * Keeps the latest value and change time per id in two arrays that swap roles on every update.
 */
public final class vu {
	private static final class a {
		int a;
		long b;
		boolean c;
	}
	private static volatile vu g;
	public static vu a() {
		if (g == null) {
			synchronized (h) {
				if (g == null) {
					g = new vu();
				}
			}
		}
		return g;
	}
	private static Object h = new Object();
	private Object e = new Object();
	private Object f = new Object();

	private LongSparseArray<a> a = new LongSparseArray<>();
	private LongSparseArray<a> b = new LongSparseArray<>();
	private LongSparseArray<a> c = new LongSparseArray<>();
	private LongSparseArray<a> d = new LongSparseArray<>();


	private vu() {
	}

	/**
	 * 更新id实体缓存值。
	 *
	 * @param records
	 */
	final void a(List<vt> records){
		if (records.isEmpty()) {
			return;
		}
		synchronized(e){
			final LongSparseArray<a> source = a;
			final LongSparseArray<a> destination = b;
			final long time = SystemClock.elapsedRealtime();
			// On the first batch every entry starts with c false, since no earlier value exists.
			if (source.size() == 0) {
				a entry;
				for (final vt record : records) {
					entry = new a();
					entry.a = record.b();
					entry.b = time;
					entry.c = false;
					destination.put(record.a(), entry);
					if(vs.a){
						StringBuilder builder = new StringBuilder();
						builder.append("ID:").append(record.a()).append(",time:").append(time);
					}
				}
			} else {
				long id;
				a entry;
				for (final vt record : records) {
					id = record.a();
					entry = source.get(id);
					if (entry == null) {
						entry = new a();
						entry.a = record.b();
						entry.b = time;
						entry.c = true;
						if(vs.a){
							StringBuilder builder = new StringBuilder();
							builder.append("ID:").append(record.a()).append(",time:").append(time);
						}
					} else if (entry.a != record.b()) {
						entry.a = record.b();
						entry.b = time;
						entry.c = true;
						if(vs.a){
							StringBuilder builder = new StringBuilder();
							builder.append("ID:").append(record.a()).append(",time:").append(time);
						}
					}
					// Unchanged ids keep their earlier time and flag; ids absent from this batch
					// drop out.
					destination.put(id, entry);
				}
			}
			// After the swap the old array is cleared, so the next call fills an empty one.
			a = destination;
			b = source;
			source.clear();
		}
	}
}
