/* Stand-in for jariko's FieldDefinition, written from its callers in Jardis: a subfield of a data structure. */
package com.telbetix.rpgparser.interpreter;

public class FieldDefinition extends AbstractDataDefinition {

    // not serialized: the AST is written as JSON and must hold no cycles
    private final transient DataDefinition container;

    public FieldDefinition(String name, Type type, DataDefinition container) {
        super(name, type);
        this.container = container;
    }

    public DataDefinition getContainer() {
        return container;
    }
}
