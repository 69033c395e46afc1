/*
 * Unchecked Spring BeansException subtype that carries only a message and adds no fields.
 */
package com.github.sollarix.boot.ready.config.rbac;

import org.springframework.beans.BeansException;

/**
 * 多次定义 ServiceModule
 */
public class DuplicateServiceModuleException extends BeansException {

    public DuplicateServiceModuleException(String msg) {
        super(msg);
    }

}
