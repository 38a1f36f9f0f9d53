package com.tortaFen;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids no other caller in this process gets, such as PendingIntent request codes. */
public final class UniqueIdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private UniqueIdGenerator() {
	}

	public static int next() {
		// The first id is 1. Ids start again at 1 in a new process.
		return lastId.incrementAndGet();
	}
}
