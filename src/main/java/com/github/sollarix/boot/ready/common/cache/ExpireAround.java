/*
 * Chooses whether cache keys are deleted before the call, after it, or both.
 */
package com.github.sollarix.boot.ready.common.cache;

public enum ExpireAround {
    BEFORE, AFTER, BOTH
}
