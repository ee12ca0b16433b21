/* Stand-in for jariko's AbstractDataStructureType, written from its callers in Jardis: the type of a data structure. */
package com.telbetix.rpgparser.interpreter;

public abstract class AbstractDataStructureType extends Type {

    public abstract boolean isQualified();
}
