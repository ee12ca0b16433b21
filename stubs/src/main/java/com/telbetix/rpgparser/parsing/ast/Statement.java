/* Stand-in for jariko's Statement, written from its callers in Jardis: one C spec statement, its position in lines of the expanded source. */
package com.telbetix.rpgparser.parsing.ast;

import com.strumenta.kolasu.model.Position;

/**
 * Keeps an opcode and position fixed at construction, plus a target, expression, name and
 * indicator set afterwards.
 */
public class Statement {

    private final String opcode;
    private final Position position;
    private Expression target;
    private Expression expression;
    private String name;
    private Integer indicator;

    public Statement(String opcode, Position position) {
        this.opcode = opcode;
        this.position = position;
    }

    public String getOpcode() {
        return opcode;
    }

    public Position getPosition() {
        return position;
    }

    public Expression getTarget() {
        return target;
    }

    public void setTarget(Expression target) {
        this.target = target;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIndicator() {
        return indicator;
    }

    public void setIndicator(Integer indicator) {
        this.indicator = indicator;
    }
}
