package com.github.sollarix.boot.ready.common.util;

import org.springframework.beans.BeanUtils;

/**
 * Bean 工具
 */
public class BeanUtil {

    /**
     * Copies the readable properties of source onto the same-named writable ones of target.
     */
    public static <T> T copyProperties(Object source, T target) {
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
