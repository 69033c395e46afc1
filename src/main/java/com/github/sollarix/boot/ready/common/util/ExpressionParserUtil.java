package com.github.sollarix.boot.ready.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Spring EL over one named value: with name "a" and the method arguments as value, "a[0]" is the
 * first argument and "'user:' + a[0]" a key built from it.
 */
public class ExpressionParserUtil {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private static final Map<String, Expression> EXPRESSIONS = new ConcurrentHashMap<>();

    public static <T> T parse(String expression, String name, Object value, Class<T> type) {
        StandardEvaluationContext context = new StandardEvaluationContext(Collections.singletonMap(name, value));
        context.addPropertyAccessor(new MapAccessor());
        return EXPRESSIONS.computeIfAbsent(expression, PARSER::parseExpression).getValue(context, type);
    }
}
