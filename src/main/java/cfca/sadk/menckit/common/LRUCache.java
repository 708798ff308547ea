/*
 * Bounded map whose get and put are serialized on the instance; the access-ordered LinkedHashMap
 * removes its least recently read or written entry once a put pushes the size past capacity.
 */
package cfca.sadk.menckit.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程安全的LRU缓存：超出容量时淘汰最久未使用的条目
 *
 * @param <K> 键
 * @param <V> 值
 */
public class LRUCache<K, V> {

    private final Map<K, V> cache;

    public LRUCache(final int capacity) {
        this.cache = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // With capacity 2, a third distinct key evicts whichever key was touched longest
                // ago.
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return cache.get(key);
    }

    public synchronized V put(K key, V value) {
        return cache.put(key, value);
    }
}
