/*
 * Keeps reusable objects in two tiers: a per-thread LinkedList and one shared
 * ConcurrentLinkedQueue whose length is tracked in an AtomicInteger and capped by
 * globalPoolCapacity. allocate tries the caller's own list, then the shared queue, then
 * createObject, and runs initObject on whatever it returns. recycle fills the caller's list up to
 * localPoolCapacity and overflows into the shared queue. Subclasses supply createObject and
 * initObject; with the defaults, allocate returns null once both tiers are empty.
 */
package common;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于ThreadLocal实现的对象池
 */
public class ObjectPool<T> {

	private static final int DEFAULT_LOCAL_POOL_CAPACITY = 1024;
	
	private final int globalPoolCapacity;
	private final int localPoolCapacity;

	// local pool(线程局部对象池)
	private final ThreadLocal<LinkedList<T>> localPool;

	// global pool(全局对象池,需要动态监测size,防止超过globalPoolCapacity)
	private final AtomicInteger globalPoolSize;
	private final ConcurrentLinkedQueue<T> globalPool;

	public ObjectPool() {
		// With no arguments the shared queue is effectively unbounded.
		this(Integer.MAX_VALUE, DEFAULT_LOCAL_POOL_CAPACITY);
	}

	public ObjectPool(int gpCapacity) {
		this(gpCapacity, DEFAULT_LOCAL_POOL_CAPACITY);
	}
	
	public ObjectPool(int gpCapacity, int lpCapacity) {
		globalPoolCapacity = gpCapacity;
		localPoolCapacity = lpCapacity;

		localPool = new ThreadLocal<LinkedList<T>>() {
			@Override
			protected LinkedList<T> initialValue() {
				return new LinkedList<T>();
			}
		};
		globalPoolSize = new AtomicInteger(0);
		globalPool = new ConcurrentLinkedQueue<>();
	}
	
	/**
	 * @return 在localPool,globalPool和createObject()之间找一个能返回就返回
	 */
	public T allocate() {
		T obj = null;
		LinkedList<T> local = localPool.get();

		// 1.直接在线程局部对象池取
		obj = local.pollFirst();

		if (obj == null) {
			// 2.从全局对象池中取
			obj = globalPool.poll();

			if (obj == null) {
				// 3.现场创建一个
				obj = createObject();
			} else {
				// Decremented only when an element was actually taken from the queue, so the
				// counter keeps matching the queue's length.
				globalPoolSize.addAndGet(-1);
			}
		}

		// 4.每次分配前对对象首先进行初始化(例如Octets.clear())
		initObject(obj);

		return obj;
	}

	/**
	 * 将一个对象回收到localPool或者globalPool
	 */
	public void recycle(final T obj) {
		// 按照线程局部对象池->全局对象池的优先级进行回收
		LinkedList<T> local = localPool.get();
		
		if (local.size() < localPoolCapacity) {
			local.add(obj); // 回收到线程局部对象池
		} else {
			// Incrementing first reserves a slot atomically before the object is added. If that
			// overshoots the cap, the increment is undone and obj is simply not kept; for example,
			// with a cap of 2 and size 2 the counter goes to 3, back to 2, and obj is dropped.
			if (globalPoolSize.addAndGet(1) > globalPoolCapacity) {
				globalPoolSize.addAndGet(-1);
			} else {
				globalPool.add(obj); // 回收到全局对象池
			}
		}
	}

	/**
	 * 创建对象(默认返回空)
	 */
	protected T createObject() {
		return null;
	}
	
	/**
	 * 初始化对象的函数(默认什么都不干,由用户自己去实现)
	 */
	protected void initObject(T obj) {}
	
}
