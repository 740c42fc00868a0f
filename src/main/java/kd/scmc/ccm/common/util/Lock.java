/*
 * Provides named locks shared by all Lock instances in the process through one static key set.
 * Each instance tracks the keys it took, so close releases exactly those, and afterwards the
 * instance can take keys again.
 */
package kd.scmc.ccm.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的命名锁：一个键同一时间只属于一个 Lock，close 时释放它取得的全部键。
 * A key this lock already holds can be taken again by it.
 */
public class Lock implements AutoCloseable {

	private static final Set<String> HELD_KEYS = ConcurrentHashMap.newKeySet();

	private final Set<String> ownKeys = new HashSet<>();

	public boolean tryLock(String key) {
		if (ownKeys.contains(key)) {
			return true;
		}
		// Fails at once, without waiting, when another instance holds the key.
		if (!HELD_KEYS.add(key)) {
			return false;
		}
		ownKeys.add(key);
		return true;
	}

	@Override
	public void close() {
		HELD_KEYS.removeAll(ownKeys);
		ownKeys.clear();
	}
}
