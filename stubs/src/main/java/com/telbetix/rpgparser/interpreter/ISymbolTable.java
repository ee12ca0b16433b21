/* Stand-in for jariko's ISymbolTable, written from its callers in Jardis: the values of the data of a running program or procedure. */
package com.telbetix.rpgparser.interpreter;

import java.util.Map;

public interface ISymbolTable {

    /**
     * @return each definition with its value, in declaration order
     */
    Map<AbstractDataDefinition, Value> getValues();

    /**
     * @return the definition by name (a subfield of an unqualified data structure too), or null
     */
    AbstractDataDefinition dataDefinitionByName(String name);

    /**
     * @return the value of a variable, or of a data structure subfield by its name; null when none
     */
    Value get(String name);
}
