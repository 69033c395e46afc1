/*
 * Unchecked Spring BeansException subtype that carries only a message and adds no state.
 */
package com.github.sollarix.boot.ready.config.rbac;

import org.springframework.beans.BeansException;

/**
 * 缺少ServiceModule定义
 */
public class ModuleNotDefineException extends BeansException {

    public ModuleNotDefineException(String msg) {
        super(msg);
    }

}
