/*
 * Three-argument function returning R whose apply may throw a checked exception.
 */
package com.github.sollarix.boot.ready.common.fun;

@FunctionalInterface
public interface Function31<A1, A2, A3, R> {

    R apply(A1 a1, A2 a2, A3 a3) throws Exception;
}
