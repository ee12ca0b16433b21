/* Stand-in for jariko's numeric values, written from its callers in Jardis: a number, kept with the decimals of its type. */
package com.telbetix.rpgparser.interpreter;

import java.math.BigDecimal;

public class DecimalValue extends Value {

    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String render() {
        return value.toPlainString();
    }
}
