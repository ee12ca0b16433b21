/* Stand-in for jariko's StringValue, written from its callers in Jardis: characters, padded to their length unless varying. */
package com.telbetix.rpgparser.interpreter;

public class StringValue extends Value {

    private final String value;
    private final boolean varying;

    public StringValue(String value, boolean varying) {
        this.value = value;
        this.varying = varying;
    }

    public String getValue() {
        return value;
    }

    public boolean isVarying() {
        return varying;
    }

    @Override
    public String render() {
        return value;
    }
}
