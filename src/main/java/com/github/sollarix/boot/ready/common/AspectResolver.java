/*
 * Around-advice contract: turn an intercepted call plus its annotation into the call's result.
 */
package com.github.sollarix.boot.ready.common;

import org.aspectj.lang.ProceedingJoinPoint;

public interface AspectResolver<T> {

    Object resolve(ProceedingJoinPoint joinPoint, T annotation) throws Throwable;
}
