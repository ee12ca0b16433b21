/* Stand-in for jariko's DataDefinition, written from its callers in Jardis: a standalone field, a file field or a data structure with its subfields. */
package com.telbetix.rpgparser.interpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataDefinition extends AbstractDataDefinition {

    private final List<FieldDefinition> fields = new ArrayList<>();

    public DataDefinition(String name, Type type) {
        super(name, type);
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }

    public FieldDefinition getField(String name) {
        return fields.stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isDataStructure() {
        return getType() instanceof AbstractDataStructureType;
    }

    public static AbstractDataDefinition byName(Collection<? extends AbstractDataDefinition> definitions, String name) {
        for (AbstractDataDefinition definition : definitions) {
            if (definition.getName().equalsIgnoreCase(name)) {
                return definition;
            }
        }
        for (AbstractDataDefinition definition : definitions) {
            if (definition.getType() instanceof AbstractDataStructureType
                    && !((AbstractDataStructureType) definition.getType()).isQualified()) {
                FieldDefinition field = ((DataDefinition) definition).getField(name);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
