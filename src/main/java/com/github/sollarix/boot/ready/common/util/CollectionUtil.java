/*
 * Null-safe emptiness checks for collections and maps, where null and a size-zero instance both
 * count as empty.
 */
package com.github.sollarix.boot.ready.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具
 */
public class CollectionUtil {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return null == map || map.isEmpty();
    }
}
