/* Stand-in for jariko's BooleanValue, written from its callers in Jardis: an indicator's value, *ON or *OFF. */
package com.telbetix.rpgparser.interpreter;

public class BooleanValue extends Value {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public static BooleanValue of(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String render() {
        return value ? "1" : "0";
    }
}
