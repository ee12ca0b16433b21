/* Stand-in for jariko's SourceReferenceType, written from its callers in Jardis: whether a source reference points into a program or a copy. */
package com.telbetix.rpgparser.parsing.facade;

public enum SourceReferenceType {
    Program,
    Copy
}
