/*
 * A general pool of status constants, ranging from lifecycle and connection states to the count
 * words ZERO through TEN.
 */
package com.github.sollarix.boot.ready.common.enums;

public enum StatusEnum {

    DISABLED, ENABLED, ERROR, DELETED,
    SUCCESS, FAILED,
    AUTHORIZED, UNAUTHORIZED, ACCEPTED, REJECTED,
    WAITING, STARTED, INPROGRESS, FINISHED, DONE,
    BEFORE, AFTER, IN, OUT, ON, OFF,
    ALIVE, DEAD,
    CONNECTED, DISCONNECTED,
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN
}
