/* Stand-in for jariko's CompositeStatement, written from its callers in Jardis: a statement holding other statements (IF). */
package com.telbetix.rpgparser.parsing.ast;

import java.util.List;

public interface CompositeStatement {

    List<Statement> getBody();
}
