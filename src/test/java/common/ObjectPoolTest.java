/*
 * Tests where ObjectPool.allocate finds an object: first the calling thread's local pool, then the
 * shared global pool, and only then createObject. initObject runs on every allocated object, both
 * reused and new.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {
	static class Pool extends ObjectPool<StringBuilder> {
		int created, initialized;

		Pool() {
			// Both pools hold one object here, so a third recycled object finds no room.
			super(1, 1);
		}

		@Override
		protected StringBuilder createObject() {
			++created;
			return new StringBuilder("new");
		}

		@Override
		protected void initObject(StringBuilder obj) {
			++initialized;
			obj.setLength(0);
		}
	}

	@Test
	void takesLocalThenGlobalThenCreates() throws Exception {
		Pool pool = new Pool();
		StringBuilder local = new StringBuilder("a"), global = new StringBuilder("b");
		// The first recycle fills this thread's local pool, and the second goes to the global
		// pool.
		pool.recycle(local);
		pool.recycle(global);
		pool.recycle(new StringBuilder("dropped: both pools are full"));

		// Another thread has no local pool of its own yet, so it gets the global object.
		AtomicReference<StringBuilder> other = new AtomicReference<>();
		Thread thread = new Thread(() -> other.set(pool.allocate()));
		thread.start();
		thread.join();
		assertSame(global, other.get());

		// Back on the main thread, the local object comes first, and the next allocate finds both
		// pools empty and creates one; initObject ran three times, which clears the new builder's
		// "new" text.
		assertSame(local, pool.allocate());
		StringBuilder created = pool.allocate();
		assertNotSame(local, created);
		assertEquals(1, pool.created);
		assertEquals(3, pool.initialized);
		assertEquals("", created.toString());
	}
}
