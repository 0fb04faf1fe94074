package com.midarex;

import java.util.HashMap;
import java.util.Map;

/**
 * Lock objects per view type: the same (root, key) always gives the same lock, so a root object
 * such as AdViewManager's showLock guards each view type on its own.
 */
final class KeyedLocks {

    private static final Map<Object, Map<Integer, Object>> locks = new HashMap<Object, Map<Integer, Object>>();

    protected static Object getLock(Object root, int key) {
        synchronized (locks) {
            Map<Integer, Object> locksOfRoot = locks.get(root);
            if (locksOfRoot == null) {
                locksOfRoot = new HashMap<Integer, Object>();
                locks.put(root, locksOfRoot);
            }
            Object lock = locksOfRoot.get(key);
            if (lock == null) {
                lock = new Object();
                locksOfRoot.put(key, lock);
            }
            return lock;
        }
    }
}
