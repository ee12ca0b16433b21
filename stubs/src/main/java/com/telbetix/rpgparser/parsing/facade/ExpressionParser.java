/* Stand-in for jariko's expression parser, written from its callers in Jardis: parses the expressions of the RPG subset in a part of a line. */
package com.telbetix.rpgparser.parsing.facade;

import com.telbetix.rpgparser.parsing.ast.Expression;
import com.telbetix.rpgparser.parsing.ast.Expression.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExpressionParser {

    private static final Set<String> RELATIONAL = Set.of("=", "<>", "<", ">", "<=", ">=");
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|\\*[A-Za-z]\\w*|[A-Za-z£$#@_][\\w£$#@]*|<>|<=|>=|[-+*/=<>().])");

    private record Token(char type, String text, int start, int end) {
    }

    // token types: N number, S string, * special (*ON, *OFF, *INnn), A name, O operator, E end
    private final List<Token> tokens = new ArrayList<>();
    private int pos;

    private ExpressionParser(String line, int from, int to) {
        Matcher matcher = TOKEN.matcher(line);
        boolean afterOperand = false;
        int i = from;
        while (!line.substring(i, to).isBlank()) {
            if (!matcher.region(i, to).lookingAt()) {
                int at = i;
                while (Character.isWhitespace(line.charAt(at))) {
                    at++;
                }
                char c = line.charAt(at);
                throw new ParseProblem(c == '\'' ? "Unterminated string" : "Unexpected character " + c, at, at + 1);
            }
            String text = matcher.group(1);
            int start = matcher.start(1);
            char type = text.startsWith("'") ? 'S' : Character.isDigit(text.charAt(0)) ? 'N'
                    : text.length() > 1 && text.startsWith("*") ? '*' : isNameStart(text.charAt(0)) ? 'A' : 'O';
            if (type == '*' && afterOperand) {
                // a multiplication by a name
                text = "*";
                type = 'O';
            } else if (type == '*' && !text.toUpperCase().matches("\\*ON|\\*OFF|\\*IN\\d\\d")) {
                throw new ParseProblem("Unknown special value " + text, start, matcher.end());
            }
            i = start + text.length();
            text = type == 'S' ? text.substring(1, text.length() - 1).replace("''", "'") : type == 'O' ? text : text.toUpperCase();
            tokens.add(new Token(type, text, start, i));
            afterOperand = type != 'O' || text.equals(")");
        }
        tokens.add(new Token('E', "", to, to));
    }

    static boolean isNameStart(char c) {
        return Character.isLetter(c) || "£$#@_".indexOf(c) >= 0;
    }

    static boolean isNamePart(char c) {
        return isNameStart(c) || Character.isDigit(c);
    }

    static Expression parse(String line, int from, int to) {
        ExpressionParser parser = new ExpressionParser(line, from, to);
        Expression expression = parser.expression();
        parser.expectEnd();
        return expression;
    }

    static Expression[] parseAssignment(String line, int from, int to) {
        ExpressionParser parser = new ExpressionParser(line, from, to);
        Token first = parser.peek();
        Expression target = parser.primary();
        if (target.getKind() != Kind.NAME && target.getKind() != Kind.FIELD && target.getKind() != Kind.INDICATOR) {
            throw new ParseProblem("Cannot assign to " + first.text(), target.getColumn(), target.getEndColumn());
        }
        Token equals = parser.next();
        if (!equals.text().equals("=")) {
            throw new ParseProblem("= expected", equals.start(), Math.max(equals.end(), equals.start() + 1));
        }
        Expression value = parser.expression();
        parser.expectEnd();
        return new Expression[] {target, value};
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token token = tokens.get(pos);
        if (token.type() != 'E') {
            pos++;
        }
        return token;
    }

    private boolean accept(String operator) {
        if (peek().type() == 'O' && peek().text().equals(operator)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectEnd() {
        Token token = peek();
        if (token.type() != 'E') {
            throw new ParseProblem("Unexpected " + token.text(), token.start(), token.end());
        }
    }

    /**
     * This stub parses one optional relational operator over +, -, * and /, with no AND, OR or NOT
     * and no built-in functions such as %TRIM. Jariko's expression parser accepts all of these.
     */
    private Expression expression() {
        Expression left = additive();
        if (peek().type() == 'O' && RELATIONAL.contains(peek().text())) {
            return binary(next().text(), left, additive());
        }
        return left;
    }

    private Expression additive() {
        Expression left = term();
        while (peek().type() == 'O' && (peek().text().equals("+") || peek().text().equals("-"))) {
            left = binary(next().text(), left, term());
        }
        return left;
    }

    private Expression term() {
        Expression left = unary();
        while (peek().type() == 'O' && (peek().text().equals("*") || peek().text().equals("/"))) {
            left = binary(next().text(), left, unary());
        }
        return left;
    }

    private Expression unary() {
        Token token = peek();
        if (accept("-")) {
            Expression operand = unary();
            Expression negate = new Expression(Kind.NEGATE, "-", token.start(), operand.getEndColumn());
            negate.setLeft(operand);
            return negate;
        }
        return primary();
    }

    private Expression primary() {
        Token token = next();
        switch (token.type()) {
            case 'N':
                return new Expression(Kind.NUMBER, token.text(), token.start(), token.end());
            case 'S':
                return new Expression(Kind.STRING, token.text(), token.start(), token.end());
            case '*':
                if (token.text().startsWith("*IN")) {
                    return new Expression(Kind.INDICATOR, token.text().substring(3), token.start(), token.end());
                }
                return new Expression(token.text().equals("*ON") ? Kind.ON : Kind.OFF, token.text(), token.start(), token.end());
            case 'A':
                return name(token);
            case 'O':
                if (token.text().equals("(")) {
                    Expression inner = expression();
                    expectClosing();
                    return inner;
                }
                throw new ParseProblem("Unexpected " + token.text(), token.start(), token.end());
            default:
                throw new ParseProblem("Expression expected", token.start(), token.end());
        }
    }

    private Expression name(Token token) {
        Expression expression = new Expression(Kind.NAME, token.text(), token.start(), token.end());
        if (accept(".")) {
            Token field = next();
            if (field.type() != 'A') {
                throw new ParseProblem("Subfield name expected", field.start(), field.end());
            }
            expression = new Expression(Kind.FIELD, token.text(), token.start(), field.end());
            expression.setField(field.text());
        }
        if (accept("(")) {
            expression.setIndex(expression());
            expression.setEndColumn(expectClosing());
        }
        return expression;
    }

    private int expectClosing() {
        Token token = next();
        if (!(token.type() == 'O' && token.text().equals(")"))) {
            throw new ParseProblem(") expected", token.start(), token.end());
        }
        return token.end();
    }

    private static Expression binary(String operator, Expression left, Expression right) {
        Expression expression = new Expression(Kind.BINARY, operator, left.getColumn(), right.getEndColumn());
        expression.setLeft(left);
        expression.setRight(right);
        return expression;
    }
}
