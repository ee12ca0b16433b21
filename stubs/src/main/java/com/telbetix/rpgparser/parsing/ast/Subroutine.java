/* Stand-in for jariko's Subroutine, written from its callers in Jardis: NAME BEGSR ... ENDSR. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Position;

import java.util.ArrayList;
import java.util.List;

public class Subroutine {

    private final String name;
    private final Position position;
    private final List<Statement> stmts = new ArrayList<>();

    public Subroutine(String name, Position position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public Position getPosition() {
        return position;
    }

    public List<Statement> getStmts() {
        return stmts;
    }
}
