/* Stand-in for jariko's symbol table, written from its callers in Jardis: the values of one program run or procedure call. */
package com.telbetix.rpgparser.interpreter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolTable implements ISymbolTable {

    private final Map<AbstractDataDefinition, Value> values = new LinkedHashMap<>();

    @Override
    public Map<AbstractDataDefinition, Value> getValues() {
        return values;
    }

    @Override
    public AbstractDataDefinition dataDefinitionByName(String name) {
        return DataDefinition.byName(values.keySet(), name);
    }

    @Override
    public Value get(String name) {
        AbstractDataDefinition definition = dataDefinitionByName(name);
        if (definition != null) {
            return get(definition);
        }
        for (AbstractDataDefinition candidate : values.keySet()) {
            if (candidate instanceof DataDefinition && ((DataDefinition) candidate).isDataStructure()) {
                FieldDefinition field = ((DataDefinition) candidate).getField(name);
                if (field != null) {
                    return ((DataStructValue) values.get(candidate)).get(field);
                }
            }
        }
        return null;
    }

    public boolean holds(AbstractDataDefinition definition) {
        AbstractDataDefinition key = definition instanceof FieldDefinition
                ? ((FieldDefinition) definition).getContainer() : definition;
        return values.containsKey(key);
    }

    public Value get(AbstractDataDefinition definition) {
        if (definition instanceof FieldDefinition) {
            FieldDefinition field = (FieldDefinition) definition;
            return ((DataStructValue) values.get(field.getContainer())).get(field);
        }
        return values.get(definition);
    }

    public void set(AbstractDataDefinition definition, Value value) {
        if (definition instanceof FieldDefinition) {
            FieldDefinition field = (FieldDefinition) definition;
            ((DataStructValue) values.get(field.getContainer())).set(field, value);
        } else {
            values.put(definition, value);
        }
    }
}
