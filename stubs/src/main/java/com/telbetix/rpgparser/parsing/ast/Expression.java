/* Stand-in for jariko's expressions, written from its callers in Jardis: one node of an expression of the RPG subset. */
package com.telbetix.rpgparser.parsing.ast;

public class Expression {

    public enum Kind {
        NUMBER, STRING, ON, OFF, INDICATOR, NAME, FIELD, NEGATE, BINARY
    }

    private final Kind kind;
    // the literal, the indicator number, the name (of the data structure for FIELD) or the operator
    private final String text;
    private String field;
    private Expression index;
    private Expression left;
    private Expression right;
    // columns in the line, for errors
    private transient int column;
    private transient int endColumn;

    public Expression(Kind kind, String text, int column, int endColumn) {
        this.kind = kind;
        this.text = text;
        this.column = column;
        this.endColumn = endColumn;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Expression getIndex() {
        return index;
    }

    public void setIndex(Expression index) {
        this.index = index;
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    public int getColumn() {
        return column;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }
}
