/* Stand-in for jariko's DataStructValue, written from its callers in Jardis: the storage of a data structure, one slot list per subfield. */
package com.telbetix.rpgparser.interpreter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataStructValue extends Value {

    // a scalar subfield has one slot, an array subfield one slot per element
    private final Map<FieldDefinition, List<Value>> slots = new LinkedHashMap<>();

    public DataStructValue(DataDefinition definition, Map<FieldDefinition, Value> initialValues) {
        definition.getFields().forEach(field -> {
            Value value = initialValues.get(field);
            List<Value> slot = new ArrayList<>();
            if (value instanceof ArrayValue) {
                slot.addAll(((ArrayValue) value).elements());
            } else {
                slot.add(value);
            }
            slots.put(field, slot);
        });
    }

    List<Value> storage(FieldDefinition field) {
        List<Value> slot = slots.get(field);
        if (slot == null) {
            throw new IllegalArgumentException(field.getName() + " is not a subfield of this data structure");
        }
        return slot;
    }

    public Value get(FieldDefinition field) {
        if (field.getType() instanceof ArrayType) {
            return new ProjectedArrayValue(this, field);
        }
        return storage(field).get(0);
    }

    public void set(FieldDefinition field, Value value) {
        if (field.getType() instanceof ArrayType) {
            List<Value> slot = storage(field);
            List<Value> elements = new ArrayList<>(((ArrayValue) value).elements());
            for (int i = 0; i < slot.size(); i++) {
                slot.set(i, elements.get(i));
            }
        } else {
            storage(field).set(0, value);
        }
    }

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder();
        slots.keySet().forEach(field -> sb.append(get(field).render()));
        return sb.toString();
    }
}
