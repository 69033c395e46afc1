/*
 * Three-argument consumer whose accept may throw a checked exception.
 */
package com.github.sollarix.boot.ready.common.fun;

@FunctionalInterface
public interface Function30<A1, A2, A3> {

    void accept(A1 a1, A2 a2, A3 a3) throws Exception;
}
