/*
 * Sex values: woman, man, or unknown.
 */
package com.github.sollarix.boot.ready.common.enums;

public enum SexEnum {

    WOMAN, MAN, UNKNOWN
}
