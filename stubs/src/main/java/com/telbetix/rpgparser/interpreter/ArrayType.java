/* Stand-in for jariko's ArrayType, written from its callers in Jardis: DIM(n) elements of one type. */
package com.telbetix.rpgparser.interpreter;

public class ArrayType extends Type {

    private final Type element;
    private final int nElements;

    public ArrayType(Type element, int nElements) {
        this.element = element;
        this.nElements = nElements;
    }

    public Type getElement() {
        return element;
    }

    public int getNElements() {
        return nElements;
    }
}
