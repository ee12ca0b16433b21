/* Stand-in for jariko's ArrayValue, written from its callers in Jardis: the elements of an array, indexed from 1. */
package com.telbetix.rpgparser.interpreter;

import java.util.List;
import java.util.stream.Collectors;

public class ArrayValue extends Value {

    private final Type elementType;
    private final List<Value> elements;

    public ArrayValue(Type elementType, List<Value> elements) {
        this.elementType = elementType;
        this.elements = elements;
    }

    public List<Value> elements() {
        return elements;
    }

    public Type getElementType() {
        return elementType;
    }

    public Value getElement(int index) {
        return elements.get(checkIndex(index) - 1);
    }

    public void setElement(int index, Value value) {
        elements.set(checkIndex(index) - 1, value);
    }

    private int checkIndex(int index) {
        if (index < 1 || index > elements.size()) {
            throw new IndexOutOfBoundsException("Array index " + index + " out of range 1.." + elements.size());
        }
        return index;
    }

    @Override
    public String render() {
        return elements.stream().map(Value::render).collect(Collectors.joining());
    }
}
