/* Stand-in for jariko's IF statement, written from its callers in Jardis: IF cond ... [ELSE] ... ENDIF. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * getBody returns a new list of the then statements followed by the else ones.
 */
public class IfStmt extends Statement implements CompositeStatement {

    private final List<Statement> thenBody = new ArrayList<>();
    private final List<Statement> elseBody = new ArrayList<>();

    public IfStmt(Position position) {
        super("IF", position);
    }

    public List<Statement> getThenBody() {
        return thenBody;
    }

    public List<Statement> getElseBody() {
        return elseBody;
    }

    @Override
    public List<Statement> getBody() {
        List<Statement> body = new ArrayList<>(thenBody);
        body.addAll(elseBody);
        return body;
    }
}
