/* Stand-in for jariko's MainBody, written from its callers in Jardis: the main statements of a program or procedure. */
package com.telbetix.rpgparser.parsing.ast;

import java.util.ArrayList;
import java.util.List;

public class MainBody {

    private final List<Statement> stmts = new ArrayList<>();

    public List<Statement> getStmts() {
        return stmts;
    }
}
