/*
 * Unchecked exception carrying only a message, so it propagates from form validation without a
 * throws clause.
 */
package com.github.sollarix.boot.ready.config.camunda.model;

/**
 * 表单字段校验失败
 */
public class FieldValidationException extends RuntimeException {

    public FieldValidationException(String message) {
        super(message);
    }
}
