/* Stand-in for jariko's Type, written from its callers in Jardis: the type of a data definition. */
package com.telbetix.rpgparser.interpreter;

public abstract class Type {
}
