/*
 * Checks that KeyedLocks.getLock returns the same object for a repeated root and key, and a
 * different object when either the key or the root differs.
 */
package com.midarex;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class KeyedLocksTest {

    @Test
    public void oneLockPerRootAndKey() {
        Object root = new Object();
        Object other = new Object();
        assertSame(KeyedLocks.getLock(root, 2), KeyedLocks.getLock(root, 2));
        assertNotSame(KeyedLocks.getLock(root, 2), KeyedLocks.getLock(root, 3));
        assertNotSame(KeyedLocks.getLock(root, 2), KeyedLocks.getLock(other, 2));
    }
}
