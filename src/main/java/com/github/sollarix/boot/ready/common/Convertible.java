/*
 * Lets an object copy its properties to or from another object through BeanUtil, returning null
 * when the other object is null.
 */
package com.github.sollarix.boot.ready.common;

import com.github.sollarix.boot.ready.common.util.BeanUtil;

public interface Convertible<S> {

    default <T> T convertTo(T t) {
        if (null == t) {
            return null;
        }
        return BeanUtil.copyProperties(this, t);
    }

    default <T> S convertFrom(T t) {
        if (null == t) {
            return null;
        }
        return (S) BeanUtil.copyProperties(t, this);
    }
}
