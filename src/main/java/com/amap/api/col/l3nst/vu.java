/*
 * Keeps a process-wide map from each record's a() key to an Entry holding its b() value, the
 * elapsed-realtime time that value was set, and whether it changed. Each call to a(List) rebuilds
 * the map under updateLock from the given batch into the spare LongSparseArray, then swaps the two
 * arrays, so keys missing from the batch are dropped.
 */
package com.amap.api.col.l3nst;

import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.List;

public final class vu {
	private static final class Entry {
		int value;
		long time;
		boolean changed;
	}
	private static volatile vu instance;
	/**
	 * Double-checked lazy creation: once the instance exists, the volatile read skips the lock.
	 */
	public static vu a() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new vu();
				}
			}
		}
		return instance;
	}
	private static Object instanceLock = new Object();
	private Object updateLock = new Object();
	private Object f = new Object();

	private LongSparseArray<Entry> current = new LongSparseArray<>();
	/**
	 * Holds no mappings between calls, because each update clears the array it swaps out.
	 */
	private LongSparseArray<Entry> spare = new LongSparseArray<>();
	private LongSparseArray<Entry> c = new LongSparseArray<>();
	private LongSparseArray<Entry> d = new LongSparseArray<>();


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
		synchronized(updateLock){
			final LongSparseArray<Entry> source = current;
			final LongSparseArray<Entry> destination = spare;
			final long time = SystemClock.elapsedRealtime();
			// On the first batch every entry starts with changed false, since no earlier value exists.
			if (source.size() == 0) {
				Entry entry;
				for (final vt record : records) {
					entry = new Entry();
					entry.value = record.b();
					entry.time = time;
					entry.changed = false;
					destination.put(record.a(), entry);
					if(vs.a){
						StringBuilder builder = new StringBuilder();
						builder.append("ID:").append(record.a()).append(",time:").append(time);
					}
				}
			} else {
				long id;
				Entry entry;
				for (final vt record : records) {
					id = record.a();
					entry = source.get(id);
					// An id not seen in the previous batch counts as changed. An id whose value is
					// unchanged keeps its old time and its old changed flag.
					if (entry == null) {
						entry = new Entry();
						entry.value = record.b();
						entry.time = time;
						entry.changed = true;
						if(vs.a){
							StringBuilder builder = new StringBuilder();
							builder.append("ID:").append(record.a()).append(",time:").append(time);
						}
					} else if (entry.value != record.b()) {
						entry.value = record.b();
						entry.time = time;
						entry.changed = true;
						if(vs.a){
							StringBuilder builder = new StringBuilder();
							builder.append("ID:").append(record.a()).append(",time:").append(time);
						}
					}
					destination.put(id, entry);
				}
			}
			// Swap: the filled array becomes current, and the old one, emptied below, becomes the
			// next destination.
			current = destination;
			spare = source;
			source.clear();
		}
	}
}
