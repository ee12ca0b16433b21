/* Stand-in for jariko's ProgramParam, written from its callers in Jardis: a parameter of a Java program. */
package com.telbetix.rpgparser.interpreter;

public class ProgramParam {

    private final String name;
    private final Type type;

    public ProgramParam(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
