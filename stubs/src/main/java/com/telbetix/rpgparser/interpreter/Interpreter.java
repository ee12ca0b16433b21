/* Stand-in for jariko's interpreter, written from its callers in Jardis: runs a parsed program or one procedure call, calling the JarikoCallback hooks. */
package com.telbetix.rpgparser.interpreter;

import com.strumenta.kolasu.model.Point;
import com.strumenta.kolasu.model.Position;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.Expression;
import com.telbetix.rpgparser.parsing.ast.IfStmt;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.SourceParser;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;

public class Interpreter implements InterpreterCore {

    // a run-time error already reported, by the program run that owns it
    private static final class RpgRuntimeException extends RuntimeException {
        private final Interpreter owner;

        private RpgRuntimeException(String message, Throwable cause, Interpreter owner) {
            super(message, cause);
            this.owner = owner;
        }
    }

    private static final class ReturnSignal extends RuntimeException {
        private ReturnSignal() {
            super(null, null, false, false);
        }
    }

    private final String programName;
    private final CompilationUnit program;
    private final CompilationUnit unit;
    private final Interpreter root;
    private final Configuration configuration;
    private final SystemInterface systemInterface;
    private final SymbolTable symbolTable = new SymbolTable();
    private final Map<Integer, BooleanValue> indicators;
    private final List<CopyBlock> copyChain = new ArrayList<>();

    private Interpreter(String programName, CompilationUnit program, CompilationUnit unit, Interpreter root,
            Configuration configuration, SystemInterface systemInterface) {
        this.programName = programName;
        this.program = program;
        this.unit = unit;
        this.root = root == null ? this : root;
        this.configuration = configuration;
        this.systemInterface = systemInterface;
        this.indicators = root == null ? new TreeMap<>() : root.indicators;
    }

    /**
     * Runs a parsed program: onInterpreterCreation, onEnterPgm, its statements, onExitPgm.
     */
    public static void runProgram(String name, CompilationUnit program, Configuration configuration, SystemInterface systemInterface) {
        Interpreter core = new Interpreter(name, program, program, null, configuration, systemInterface);
        JarikoCallback callback = configuration.getJarikoCallback();
        callback.getOnInterpreterCreation().invoke(core);
        core.initialize();
        callback.getOnEnterPgm().invoke(name, core.symbolTable);
        Throwable error = null;
        try {
            core.execute(program.getMain().getStmts());
        } catch (ReturnSignal r) {
            // RETURN ends the program
        } catch (RuntimeException | Error e) {
            error = e;
            throw e;
        } finally {
            core.moveThroughCopies(0);
            callback.getOnExitPgm().invoke(name, core.symbolTable, error);
        }
    }

    @Override
    public Map<Integer, BooleanValue> getIndicators() {
        return indicators;
    }

    @Override
    public Value assign(AbstractDataDefinition target, Value value) {
        SymbolTable table = tableOf(target);
        table.set(target, coerce(value, target.getType(), target.getName()));
        return table.get(target);
    }

    private JarikoCallback callback() {
        return configuration.getJarikoCallback();
    }

    private void initialize() {
        unit.getDataDefinitions().forEach(definition -> symbolTable.getValues().put(definition, initialValue(definition)));
    }

    private Value initialValue(AbstractDataDefinition definition) {
        if (definition instanceof DataDefinition && ((DataDefinition) definition).isDataStructure()) {
            Map<FieldDefinition, Value> values = new HashMap<>();
            ((DataDefinition) definition).getFields().forEach(field -> values.put(field, initialValue(field)));
            return new DataStructValue((DataDefinition) definition, values);
        }
        Type type = definition.getType();
        Type element = type instanceof ArrayType ? ((ArrayType) type).getElement() : type;
        Value value;
        if (definition.getInitializationValue() != null) {
            value = coerce(evaluate(definition.getInitializationValue()), element, definition.getName());
        } else if (element instanceof NumberType) {
            value = new DecimalValue(BigDecimal.ZERO.setScale(((NumberType) element).getDecimals()));
        } else {
            value = new StringValue(" ".repeat(((StringType) element).getLength()), false);
        }
        if (type instanceof ArrayType) {
            return new ArrayValue(element, new ArrayList<>(Collections.nCopies(((ArrayType) type).getNElements(), value)));
        }
        return value;
    }

    private void execute(List<Statement> statements) {
        statements.forEach(this::execute);
    }

    private void execute(Statement statement) {
        int line = statement.getPosition().getStart().getLine();
        SourceReference reference = sourceReference(statement);
        moveThroughCopies(line);
        callback().getOnEnterStatement().invoke(line, reference);
        try {
            run(statement);
        } catch (ReturnSignal r) {
            throw r;
        } catch (RpgRuntimeException e) {
            if (e.owner == root) {
                throw e;
            }
            throw fail(statement, reference, e);
        } catch (RuntimeException e) {
            throw fail(statement, reference, e);
        }
    }

    private RuntimeException fail(Statement statement, SourceReference reference, RuntimeException cause) {
        String message = "Program " + programName + " - Issue executing " + statement.getOpcode() + " at line "
                + reference.getRelativeLine() + ". " + (cause.getMessage() == null ? cause.toString() : cause.getMessage());
        RpgRuntimeException error = new RpgRuntimeException(message, cause, root);
        callback().getOnError().invoke(new ErrorEvent(error, ErrorEventSource.Interpreter, reference));
        return error;
    }

    private SourceReference sourceReference(Statement statement) {
        Position position = statement.getPosition();
        Pair<Integer, CopyBlock> relative = program.getAllCopyBlocks().relativeLine(position.getStart().getLine());
        int line = relative.getFirst();
        Position own = new Position(new Point(line, position.getStart().getColumn()), new Point(line, position.getEnd().getColumn()), null);
        if (relative.getSecond() == null) {
            return new SourceReference(SourceReferenceType.Program, programName, line, own);
        }
        return new SourceReference(SourceReferenceType.Copy, relative.getSecond().getCopyId().toString(), line, own);
    }

    // fires onExitCopy for the blocks left (innermost first), onEnterCopy for those entered (outermost first); line 0 leaves all
    private void moveThroughCopies(int line) {
        List<CopyBlock> chain = program.getAllCopyBlocks().chainAt(line);
        int common = 0;
        while (common < copyChain.size() && common < chain.size() && copyChain.get(common) == chain.get(common)) {
            common++;
        }
        while (copyChain.size() > common) {
            callback().getOnExitCopy().invoke(copyChain.remove(copyChain.size() - 1).getCopyId());
        }
        for (CopyBlock block : chain.subList(common, chain.size())) {
            copyChain.add(block);
            callback().getOnEnterCopy().invoke(block.getCopyId());
        }
    }

    private void run(Statement statement) {
        switch (statement.getOpcode()) {
            case "EVAL" -> assign(statement.getTarget(), evaluate(statement.getExpression()));
            case "DSPLY" -> {
                Value value = evaluate(statement.getExpression());
                systemInterface.display(value instanceof StringValue || value instanceof DataStructValue
                        ? value.render().stripTrailing() : value.render());
            }
            case "CALL" -> callProgram(statement.getName());
            case "CALLP" -> callProcedure(statement.getName());
            case "EXSR" -> execute(unit.getSubroutine(statement.getName()).getStmts());
            case "IF" -> {
                IfStmt ifStmt = (IfStmt) statement;
                execute(((BooleanValue) evaluate(ifStmt.getExpression())).getValue() ? ifStmt.getThenBody() : ifStmt.getElseBody());
            }
            case "SETON", "SETOFF" -> indicators.put(statement.getIndicator(), BooleanValue.of(statement.getOpcode().equals("SETON")));
            case "RETURN" -> throw new ReturnSignal();
            // Only these opcodes run in this stub. Any other, such as MOVE or DO, reaches this
            // line and fails with an IllegalStateException. Jariko itself executes a much larger
            // set of RPG opcodes.
            default -> throw new IllegalStateException("Unsupported opcode " + statement.getOpcode());
        }
    }

    private void callProcedure(String name) {
        CompilationUnit procedure = program.getProcedure(name);
        Interpreter core = new Interpreter(programName, program, procedure, root, configuration, systemInterface);
        JarikoCallback callback = callback();
        callback.getOnInterpreterCreation().invoke(core);
        core.initialize();
        callback.getOnEnterFunction().invoke(procedure.getProcedureName(), Collections.<Value>emptyList(), core.symbolTable);
        try {
            core.execute(procedure.getMain().getStmts());
        } catch (ReturnSignal r) {
            // RETURN ends the procedure
        } finally {
            core.moveThroughCopies(0);
            callback.getOnExitFunction().invoke(procedure.getProcedureName(), null);
        }
    }

    private void callProgram(String name) {
        List<RpgProgramFinder> finders = systemInterface instanceof JavaSystemInterface
                ? ((JavaSystemInterface) systemInterface).getRpgSystem().getProgramFinders() : List.of();
        for (RpgProgramFinder finder : finders) {
            String source = finder.findRpgProgram(name);
            if (source != null) {
                runProgram(name, new SourceParser(configuration, finders).parse(name, source), configuration, systemInterface);
                return;
            }
        }
        if (systemInterface instanceof JavaSystemInterface) {
            for (String javaPackage : ((JavaSystemInterface) systemInterface).getJavaInteropPackages()) {
                Program javaProgram = javaProgram(javaPackage + "." + name);
                if (javaProgram != null) {
                    javaProgram.execute(systemInterface, new LinkedHashMap<>());
                    return;
                }
            }
        }
        throw new IllegalStateException("Program " + name + " not found");
    }

    private static Program javaProgram(String className) {
        for (ClassLoader loader : new ClassLoader[] {Thread.currentThread().getContextClassLoader(), Interpreter.class.getClassLoader()}) {
            try {
                Class<?> found = Class.forName(className, true, loader);
                if (Program.class.isAssignableFrom(found)) {
                    return (Program) found.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException | NullPointerException e) {
                // not in this loader
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create program " + className + ": " + e, e);
            }
        }
        return null;
    }

    private AbstractDataDefinition definitionOf(Expression expression) {
        AbstractDataDefinition definition = DataDefinition.byName(symbolTable.getValues().keySet(), expression.getText());
        if (definition == null && root != this) {
            definition = DataDefinition.byName(root.symbolTable.getValues().keySet(), expression.getText());
        }
        if (definition == null) {
            throw new IllegalStateException("Undefined name " + expression.getText());
        }
        if (expression.getKind() == Expression.Kind.FIELD) {
            return ((DataDefinition) definition).getField(expression.getField());
        }
        return definition;
    }

    private SymbolTable tableOf(AbstractDataDefinition definition) {
        if (symbolTable.holds(definition)) {
            return symbolTable;
        }
        if (root.symbolTable.holds(definition)) {
            return root.symbolTable;
        }
        throw new IllegalArgumentException(definition.getName() + " is not a variable of program " + programName);
    }

    private void assign(Expression target, Value value) {
        if (target.getKind() == Expression.Kind.INDICATOR) {
            indicators.put(Integer.parseInt(target.getText()), BooleanValue.of(flag(value)));
            return;
        }
        AbstractDataDefinition definition = definitionOf(target);
        SymbolTable table = tableOf(definition);
        if (target.getIndex() != null) {
            ArrayValue array = (ArrayValue) table.get(definition);
            array.setElement(index(target), coerce(value, array.getElementType(), definition.getName()));
        } else {
            table.set(definition, coerce(value, definition.getType(), definition.getName()));
        }
    }

    private int index(Expression expression) {
        BigDecimal index = number(evaluate(expression.getIndex()));
        if (index.stripTrailingZeros().scale() > 0) {
            throw new IllegalArgumentException("Array index " + index.toPlainString() + " is not an integer");
        }
        return index.intValue();
    }

    private Value evaluate(Expression expression) {
        return switch (expression.getKind()) {
            case NUMBER -> new DecimalValue(new BigDecimal(expression.getText()));
            case STRING -> new StringValue(expression.getText(), true);
            case ON -> BooleanValue.TRUE;
            case OFF -> BooleanValue.FALSE;
            case INDICATOR -> indicators.getOrDefault(Integer.parseInt(expression.getText()), BooleanValue.FALSE);
            case NAME, FIELD -> {
                AbstractDataDefinition definition = definitionOf(expression);
                Value value = tableOf(definition).get(definition);
                yield expression.getIndex() == null ? value : ((ArrayValue) value).getElement(index(expression));
            }
            case NEGATE -> new DecimalValue(number(evaluate(expression.getLeft())).negate());
            case BINARY -> binary(expression.getText(), evaluate(expression.getLeft()), evaluate(expression.getRight()));
        };
    }

    private static Value binary(String operator, Value left, Value right) {
        if (operator.equals("/") && number(right).signum() == 0) {
            throw new ArithmeticException("/ by zero");
        }
        if (operator.equals("+") && !(left instanceof DecimalValue) && !(right instanceof DecimalValue)) {
            return new StringValue(left.render() + right.render(), true);
        }
        return switch (operator) {
            case "+" -> new DecimalValue(number(left).add(number(right)));
            case "-" -> new DecimalValue(number(left).subtract(number(right)));
            case "*" -> new DecimalValue(number(left).multiply(number(right)));
            case "/" -> new DecimalValue(number(left).divide(number(right), MathContext.DECIMAL64));
            case "=" -> BooleanValue.of(compare(left, right) == 0);
            case "<>" -> BooleanValue.of(compare(left, right) != 0);
            case "<" -> BooleanValue.of(compare(left, right) < 0);
            case ">" -> BooleanValue.of(compare(left, right) > 0);
            case "<=" -> BooleanValue.of(compare(left, right) <= 0);
            default -> BooleanValue.of(compare(left, right) >= 0);
        };
    }

    private static int compare(Value left, Value right) {
        if (left instanceof DecimalValue || right instanceof DecimalValue) {
            return number(left).compareTo(number(right));
        }
        if (left instanceof BooleanValue || right instanceof BooleanValue) {
            return Boolean.compare(flag(left), flag(right));
        }
        // characters compare as if the shorter were padded with blanks
        String l = left.render();
        String r = right.render();
        int length = Math.max(l.length(), r.length());
        return pad(l, length).compareTo(pad(r, length));
    }

    private static String pad(String value, int length) {
        return value.length() >= length ? value.substring(0, length) : value + " ".repeat(length - value.length());
    }

    private static boolean flag(Value value) {
        if (value instanceof BooleanValue) {
            return ((BooleanValue) value).getValue();
        }
        throw new IllegalArgumentException("Not an indicator value: " + value.render());
    }

    private static BigDecimal number(Value value) {
        if (value instanceof DecimalValue) {
            return ((DecimalValue) value).getValue();
        }
        throw new IllegalArgumentException("Not a number: " + value.render());
    }

    // converts a value (what a user typed too) to a type: numbers parsed and truncated, characters padded or cut
    private static Value coerce(Value value, Type type, String name) {
        if (type instanceof StringType) {
            if (value instanceof DecimalValue || value instanceof BooleanValue) {
                throw new IllegalArgumentException("Cannot assign " + value.render() + " to characters " + name);
            }
            return new StringValue(pad(value.render(), ((StringType) type).getLength()), false);
        }
        if (type instanceof NumberType) {
            NumberType numberType = (NumberType) type;
            BigDecimal number;
            if (value instanceof StringValue) {
                try {
                    number = new BigDecimal(((StringValue) value).getValue().trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("'" + ((StringValue) value).getValue() + "' is not a number");
                }
            } else {
                number = number(value);
            }
            BigDecimal stored = number.setScale(numberType.getDecimals(), RoundingMode.DOWN);
            if (stored.precision() - stored.scale() > numberType.getDigits() - numberType.getDecimals()) {
                throw new ArithmeticException("Value " + number.toPlainString() + " does not fit " + name + " ("
                        + numberType.getDigits() + " digits, " + numberType.getDecimals() + " decimals)");
            }
            return new DecimalValue(stored);
        }
        if (type instanceof ArrayType) {
            ArrayType arrayType = (ArrayType) type;
            Value element = coerce(value, arrayType.getElement(), name);
            return new ArrayValue(arrayType.getElement(), new ArrayList<>(Collections.nCopies(arrayType.getNElements(), element)));
        }
        throw new IllegalArgumentException("Cannot assign a value to " + name);
    }
}
