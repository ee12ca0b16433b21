/* Stand-in for jariko's AbstractDataDefinition, written from its callers in Jardis: a named, typed piece of data of a program. */
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.parsing.ast.Expression;

public abstract class AbstractDataDefinition {

    private final String name;
    private final Type type;
    private Expression initializationValue;

    protected AbstractDataDefinition(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Expression getInitializationValue() {
        return initializationValue;
    }

    public void setInitializationValue(Expression initializationValue) {
        this.initializationValue = initializationValue;
    }
}
