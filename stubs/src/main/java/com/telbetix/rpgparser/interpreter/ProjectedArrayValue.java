/* Stand-in for jariko's ProjectedArrayValue, written from its callers in Jardis: an array subfield, reading and writing its data structure's storage. */
package com.telbetix.rpgparser.interpreter;

public class ProjectedArrayValue extends ArrayValue {

    public ProjectedArrayValue(DataStructValue container, FieldDefinition field) {
        super(((ArrayType) field.getType()).getElement(), container.storage(field));
    }
}
