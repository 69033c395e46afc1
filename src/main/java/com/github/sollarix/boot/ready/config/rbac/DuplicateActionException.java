package com.github.sollarix.boot.ready.config.rbac;

import org.springframework.beans.BeansException;

/**
 * Using the same code with different ActionInfo
 */
public class DuplicateActionException extends BeansException {

    /**
     * BeansException is unchecked, so callers need not declare this.
     */
    public DuplicateActionException(String msg) {
        super(msg);
    }

}
