/* Stand-in for jariko's data structure type, written from its callers in Jardis: NAME DS [QUALIFIED]. */
package com.telbetix.rpgparser.interpreter;

public class DataStructureType extends AbstractDataStructureType {

    private final boolean qualified;

    public DataStructureType(boolean qualified) {
        this.qualified = qualified;
    }

    @Override
    public boolean isQualified() {
        return qualified;
    }
}
