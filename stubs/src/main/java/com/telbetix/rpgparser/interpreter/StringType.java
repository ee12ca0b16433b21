/* Stand-in for jariko's character type, written from its callers in Jardis: fixed-length characters. */
package com.telbetix.rpgparser.interpreter;

public class StringType extends Type {

    private final int length;

    public StringType(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
