/* Stand-in for jariko's Value, written from its callers in Jardis: a value of the running program. */
package com.telbetix.rpgparser.interpreter;

public abstract class Value {

    public abstract String render();

    @Override
    public String toString() {
        return render();
    }
}
