/* Stand-in for jariko's Format, written from its callers in Jardis: the output format of a compilation unit's AST (Jardis writes it with Gson). */
package com.telbetix.rpgparser.utils;

public enum Format {
    JSON
}
