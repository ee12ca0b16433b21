/* Stand-in for jariko's numeric type, written from its callers in Jardis: a number of some digits, some of them decimals. */
package com.telbetix.rpgparser.interpreter;

public class NumberType extends Type {

    private final int digits;
    private final int decimals;

    public NumberType(int digits, int decimals) {
        this.digits = digits;
        this.decimals = decimals;
    }

    public int getDigits() {
        return digits;
    }

    public int getDecimals() {
        return decimals;
    }
}
