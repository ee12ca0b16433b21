/* Stand-in for jariko's RecordFormatType, written from its callers in Jardis: the record format of a file; the subset never builds one. */
package com.telbetix.rpgparser.interpreter;

public class RecordFormatType extends Type {
}
