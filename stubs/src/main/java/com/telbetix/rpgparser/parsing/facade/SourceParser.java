/* Stand-in for jariko's parser, written from its callers in Jardis: expands /COPY, parses and checks a source of the RPG subset, reporting every error. */
package com.telbetix.rpgparser.parsing.facade;

import com.strumenta.kolasu.model.Point;
import com.strumenta.kolasu.model.Position;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;
import com.telbetix.rpgparser.interpreter.ArrayType;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.DataStructureType;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.Expression;
import com.telbetix.rpgparser.parsing.ast.Expression.Kind;
import com.telbetix.rpgparser.parsing.ast.IfStmt;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.ast.Subroutine;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

public class SourceParser {

    private static final Pattern DIRECTIVE = Pattern.compile("^\\s*/COPY\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern KEYWORD = Pattern.compile("(\\w+)\\((.*)\\)");
    private static final Pattern CALLP = Pattern.compile("\\s*([\\w£$#@]+)\\s*(\\(\\s*\\))?\\s*");
    private static final Set<String> OPCODES = Set.of("EVAL", "DSPLY", "CALL", "CALLP", "EXSR", "BEGSR", "ENDSR",
            "IF", "ELSE", "ENDIF", "SETON", "SETOFF", "RETURN");

    private record Token(String text, int start, int end) {
    }

    private record Problem(int line, int start, int end, String message) {
    }

    // an open IF, ELSE or BEGSR and where its statements go
    private record Block(String opcode, int line, Token token, List<Statement> target, IfStmt ifStmt) {
    }

    private final Configuration configuration;
    private final List<RpgProgramFinder> programFinders;

    // the state of one parse
    private final List<String> lines = new ArrayList<>();
    private final List<CopyBlock> blocks = new ArrayList<>();
    private final List<Problem> problems = new ArrayList<>();
    private final Deque<Block> open = new ArrayDeque<>();
    private CompilationUnit program;
    private CompilationUnit current;
    private Problem missingProcedureEnd;
    private DataDefinition openDs;

    public SourceParser(Configuration configuration, List<RpgProgramFinder> programFinders) {
        this.configuration = configuration;
        this.programFinders = programFinders;
    }

    /**
     * Expands the copies, parses and checks; every error goes to the configuration's onError, then the parse fails.
     *
     * @param name the program's name, the source id of its own lines
     */
    public CompilationUnit parse(String name, String text) {
        lines.clear();
        blocks.clear();
        problems.clear();
        open.clear();
        openDs = null;
        expand(text == null ? "" : text, new ArrayDeque<>());
        CopyBlocks copyBlocks = new CopyBlocks(blocks);
        program = new CompilationUnit(null);
        current = program;
        for (int i = 0; i < lines.size(); i++) {
            try {
                parseLine(i + 1, lines.get(i).stripTrailing());
            } catch (ParseProblem p) {
                problem(i + 1, p);
            }
        }
        endProcedure();
        boolean debugging = configuration.getOptions() != null && configuration.getOptions().isDebuggingInformation();
        List<CompilationUnit> units = new ArrayList<>(program.getProcedures());
        units.add(0, program);
        for (CompilationUnit unit : units) {
            unit.setSource(String.join("\n", lines));
            unit.setAllCopyBlocks(copyBlocks);
            unit.setCopyBlocks(debugging ? copyBlocks : null);
            check(unit);
        }
        report(name == null ? "" : name, copyBlocks);
        return program;
    }

    private void expand(String text, Deque<CopyId> including) {
        for (String line : text.split("\\r?\\n")) {
            Matcher matcher = DIRECTIVE.matcher(line);
            if (!matcher.find()) {
                lines.add(line);
                continue;
            }
            int slash = line.indexOf('/');
            lines.add(line.substring(0, slash) + "*" + line.substring(slash + 1));
            String written = matcher.group(1).toUpperCase();
            int comma = written.indexOf(',');
            CopyId copyId = comma < 0 ? new CopyId(null, "QILEGEN", written)
                    : new CopyId(null, written.substring(0, comma), written.substring(comma + 1));
            String copy = including.contains(copyId) ? null : findCopy(copyId);
            if (copy == null) {
                problems.add(new Problem(lines.size(), matcher.start(1), matcher.end(1),
                        "Copy " + copyId + (including.contains(copyId) ? " includes itself" : " not found")));
                continue;
            }
            int start = lines.size() + 1;
            including.push(copyId);
            expand(copy, including);
            including.pop();
            blocks.add(new CopyBlock(copyId, start, lines.size()));
        }
    }

    private String findCopy(CopyId copyId) {
        for (RpgProgramFinder finder : programFinders) {
            String copy = finder.findCopy(copyId);
            if (copy != null) {
                return copy;
            }
        }
        return null;
    }

    private void parseLine(int lineNumber, String line) {
        int first = 0;
        while (first < line.length() && Character.isWhitespace(line.charAt(first))) {
            first++;
        }
        // This stub reads a line as a specification letter followed by words separated by blanks,
        // not by RPG's fixed column positions as jariko does. Only F, D, C and P specifications
        // are accepted.
        if (first == line.length() || line.charAt(first) == '*' || line.startsWith("*", first + 1)) {
            return;
        }
        char spec = Character.toUpperCase(line.charAt(first));
        List<Token> tokens = tokenize(line, first + 1);
        if (first + 1 < line.length() && !Character.isWhitespace(line.charAt(first + 1))) {
            Token word = new Token(line.substring(first, tokens.get(0).end()), first, tokens.get(0).end());
            throw at(word, spec == '/' ? "Unsupported directive " + word.text()
                    : "Malformed line: " + word.text() + " is no specification letter followed by a blank");
        }
        if ("FDCP".indexOf(spec) < 0) {
            throw new ParseProblem("Unknown specification " + line.charAt(first), first, first + 1);
        }
        if (tokens.isEmpty()) {
            return;
        }
        if (spec != 'D') {
            openDs = null;
        }
        if (spec == 'F') {
            fileSpec(tokens, line);
        } else if (spec == 'D') {
            definitionSpec(tokens, line);
        } else if (spec == 'C') {
            calculationSpec(lineNumber, tokens, line);
        } else {
            procedureSpec(lineNumber, tokens, line);
        }
    }

    // splits at blanks, keeping quoted text (with its blanks) in its token
    private static List<Token> tokenize(String line, int from) {
        List<Token> tokens = new ArrayList<>();
        for (int i = from; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                continue;
            }
            int start = i;
            boolean quoted = false;
            for (; i < line.length() && (quoted || !Character.isWhitespace(line.charAt(i))); i++) {
                quoted ^= line.charAt(i) == '\'';
            }
            tokens.add(new Token(line.substring(start, i), start, i));
        }
        return tokens;
    }

    private static ParseProblem at(Token token, String message) {
        return new ParseProblem(message, token.start(), token.end());
    }

    private void fileSpec(List<Token> tokens, String line) {
        Token name = tokens.get(0);
        List<String> words = tokens.stream().skip(1).map(t -> t.text().toUpperCase()).toList();
        if (!words.contains("E") || !words.contains("DISK")) {
            throw new ParseProblem("Malformed F spec: F NAME IF E DISK expected", name.start(), line.length());
        }
        String fileName = checkName(name);
        ReloadConfig reloadConfig = configuration.getReloadConfig();
        if (reloadConfig == null || reloadConfig.getMetadataProducer() == null) {
            throw at(name, "No reload configuration gives the metadata of file " + fileName);
        }
        FileMetadata metadata;
        try {
            metadata = reloadConfig.getMetadataProducer().invoke(fileName);
        } catch (RuntimeException e) {
            throw at(name, "Cannot read the metadata of file " + fileName + ": " + e.getMessage());
        }
        if (metadata == null) {
            throw at(name, "Metadata of file " + fileName + " not found");
        }
        for (FileMetadata.DbField field : metadata.getFields()) {
            String type = String.valueOf(field.getType()).toLowerCase();
            if (!type.equals("char") && !type.equals("numeric")) {
                throw at(name, "Field " + field.getName() + " of file " + fileName + " has an unsupported type " + field.getType());
            }
            define(new DataDefinition(field.getName().toUpperCase(), type.equals("char") ? new StringType(field.getLength())
                    : new NumberType(field.getLength(), field.getDecimals())), name);
        }
    }

    private void definitionSpec(List<Token> tokens, String line) {
        Token name = tokens.get(0);
        String definitionName = checkName(name);
        String kind = tokens.size() > 1 ? tokens.get(1).text().toUpperCase() : "";
        if (kind.equals("DS")) {
            openDs = new DataDefinition(definitionName, new DataStructureType(tokens.size() > 2));
            define(openDs, name);
            for (Token keyword : tokens.subList(2, tokens.size())) {
                if (!keyword.text().equalsIgnoreCase("QUALIFIED")) {
                    throw at(keyword, "Unknown keyword " + keyword.text());
                }
            }
            return;
        }
        boolean standalone = kind.equals("S");
        if (!standalone && openDs == null) {
            throw new ParseProblem("Malformed D spec: NAME S length [decimals] or a data structure subfield expected",
                    name.start(), line.length());
        }
        int next = standalone ? 2 : 1;
        if (next >= tokens.size() || !tokens.get(next).text().matches("\\d+")) {
            throw at(next < tokens.size() ? tokens.get(next) : name, "Length expected");
        }
        Token lengthToken = tokens.get(next++);
        int length = Integer.parseInt(lengthToken.text());
        Integer decimals = next < tokens.size() && tokens.get(next).text().matches("\\d+")
                ? Integer.valueOf(tokens.get(next++).text()) : null;
        if (length < 1 || (decimals != null && decimals > length)) {
            throw at(lengthToken, "Invalid length " + length + (decimals == null ? "" : " with " + decimals + " decimals"));
        }
        Type type = decimals == null ? new StringType(length) : new NumberType(length, decimals);
        Expression initialization = null;
        int dim = 0;
        // a bad keyword is reported once the name is defined, so that its uses give no more errors
        ParseProblem badKeyword = null;
        for (Token keyword : tokens.subList(next, tokens.size())) {
            Matcher matcher = KEYWORD.matcher(keyword.text());
            String keywordName = matcher.matches() ? matcher.group(1).toUpperCase() : "";
            try {
                if (keywordName.equals("DIM") && matcher.group(2).trim().matches("[1-9]\\d*")) {
                    dim = Integer.parseInt(matcher.group(2).trim());
                } else if (keywordName.equals("INZ")) {
                    initialization = initialization(type, line, keyword.start() + 4, keyword.end() - 1);
                } else {
                    throw at(keyword, "Unknown keyword " + keyword.text());
                }
            } catch (ParseProblem p) {
                badKeyword = badKeyword == null ? p : badKeyword;
            }
        }
        type = dim > 0 ? new ArrayType(type, dim) : type;
        if (standalone) {
            openDs = null;
            DataDefinition definition = new DataDefinition(definitionName, type);
            definition.setInitializationValue(initialization);
            define(definition, name);
        } else {
            FieldDefinition field = new FieldDefinition(definitionName, type, openDs);
            field.setInitializationValue(initialization);
            boolean qualified = ((DataStructureType) openDs.getType()).isQualified();
            if (openDs.getField(definitionName) != null || (!qualified && lookup(current, definitionName, false) != null)) {
                throw at(name, "Name " + definitionName + " already defined");
            }
            openDs.getFields().add(field);
        }
        if (badKeyword != null) {
            throw badKeyword;
        }
    }

    private Expression initialization(Type type, String line, int from, int to) {
        Expression value = ExpressionParser.parse(line, from, to);
        Expression number = value.getKind() == Kind.NEGATE ? value.getLeft() : value;
        boolean fits;
        if (type instanceof StringType) {
            fits = value.getKind() == Kind.STRING;
        } else {
            NumberType numberType = (NumberType) type;
            BigDecimal literal = number.getKind() == Kind.NUMBER ? new BigDecimal(number.getText()) : null;
            fits = literal != null && literal.precision() - literal.scale() <= numberType.getDigits() - numberType.getDecimals();
        }
        if (!fits) {
            throw new ParseProblem("INZ value does not fit the field's type", from, to);
        }
        return value;
    }

    private void define(DataDefinition definition, Token at) {
        if (lookup(current, definition.getName(), false) != null) {
            throw at(at, "Name " + definition.getName() + " already defined");
        }
        current.getDataDefinitions().add(definition);
    }

    private static String checkName(Token token) {
        String name = token.text();
        if (!ExpressionParser.isNameStart(name.charAt(0)) || !name.chars().allMatch(c -> ExpressionParser.isNamePart((char) c))) {
            throw at(token, "Invalid name " + name);
        }
        return name.toUpperCase();
    }

    private void calculationSpec(int lineNumber, List<Token> tokens, String line) {
        Token first = tokens.get(0);
        boolean hasFactor1 = !OPCODES.contains(first.text().toUpperCase());
        Token op = hasFactor1 && tokens.size() > 1 ? tokens.get(1) : first;
        Token factor1 = hasFactor1 ? first : null;
        String opcode = op.text().toUpperCase();
        if (!OPCODES.contains(opcode)) {
            throw at(op, "Unknown opcode " + op.text());
        }
        List<Token> operands = tokens.subList(tokens.indexOf(op) + 1, tokens.size());
        if (factor1 != null && !opcode.equals("BEGSR") && !opcode.equals("DSPLY")) {
            throw at(factor1, opcode + " takes no factor 1");
        }
        Position position = position(lineNumber, first.start(), line.length());
        Statement statement = opcode.equals("IF") ? new IfStmt(position) : new Statement(opcode, position);
        switch (opcode) {
            case "EVAL" -> {
                Expression[] assignment = ExpressionParser.parseAssignment(line, op.end(), line.length());
                statement.setTarget(assignment[0]);
                statement.setExpression(assignment[1]);
            }
            case "DSPLY" -> {
                if (operands.isEmpty() && factor1 == null) {
                    throw at(op, "DSPLY needs a value");
                }
                statement.setExpression(operands.isEmpty() ? ExpressionParser.parse(line, factor1.start(), factor1.end())
                        : ExpressionParser.parse(line, op.end(), line.length()));
            }
            case "CALL" -> {
                if (operands.size() != 1 || !operands.get(0).text().matches("'[^']+'")) {
                    throw new ParseProblem("CALL needs a program name between quotes", op.start(), line.length());
                }
                statement.setName(operands.get(0).text().replace("'", "").trim().toUpperCase());
            }
            case "CALLP" -> {
                Matcher callp = CALLP.matcher(line.substring(op.end()));
                if (!callp.matches()) {
                    throw new ParseProblem("CALLP needs a procedure name", op.start(), line.length());
                }
                statement.setName(callp.group(1).toUpperCase());
            }
            case "EXSR" -> {
                if (operands.size() != 1) {
                    throw new ParseProblem("EXSR needs a subroutine name", op.start(), line.length());
                }
                statement.setName(checkName(operands.get(0)));
            }
            case "SETON", "SETOFF" -> {
                Token indicator = operands.isEmpty() ? op : operands.get(operands.size() - 1);
                if (!indicator.text().matches("\\d\\d") || indicator.text().equals("00")) {
                    throw at(indicator, opcode + " needs an indicator number 01-99");
                }
                statement.setIndicator(Integer.parseInt(indicator.text()));
            }
            case "IF" -> {
                target().add(statement);
                open.push(new Block("IF", lineNumber, op, ((IfStmt) statement).getThenBody(), (IfStmt) statement));
                statement.setExpression(ExpressionParser.parse(line, op.end(), line.length()));
                return;
            }
            case "RETURN" -> {
            }
            default -> blockEnd(lineNumber, opcode, factor1, op, position);
        }
        boolean blockEnd = Set.of("ELSE", "ENDIF", "BEGSR", "ENDSR").contains(opcode);
        if ((opcode.equals("RETURN") || blockEnd) && !operands.isEmpty()) {
            throw new ParseProblem(opcode + " takes no operand", operands.get(0).start(), line.length());
        }
        if (!blockEnd) {
            target().add(statement);
        }
    }

    // ELSE, ENDIF, BEGSR, ENDSR: no statements of their own
    private void blockEnd(int lineNumber, String opcode, Token factor1, Token op, Position position) {
        Block top = open.peek();
        if (opcode.equals("BEGSR")) {
            if (factor1 == null) {
                throw at(op, "BEGSR needs a subroutine name in factor 1");
            }
            String name = checkName(factor1);
            boolean duplicate = current.getSubroutine(name) != null;
            Subroutine subroutine = new Subroutine(name, position);
            current.getSubroutines().add(subroutine);
            open.push(new Block("BEGSR", lineNumber, op, subroutine.getStmts(), null));
            if (top != null || duplicate) {
                throw top != null ? at(op, "BEGSR inside another block") : at(factor1, "Subroutine " + name + " already defined");
            }
        } else if (opcode.equals("ENDSR") ? top == null || !top.opcode().equals("BEGSR")
                : top == null || !top.opcode().equals("IF") && !(top.opcode().equals("ELSE") && opcode.equals("ENDIF"))) {
            throw at(op, opcode + " without " + (opcode.equals("ENDSR") ? "BEGSR" : "IF"));
        } else {
            open.pop();
            if (opcode.equals("ELSE")) {
                open.push(new Block("ELSE", top.line(), top.token(), top.ifStmt().getElseBody(), top.ifStmt()));
            }
        }
    }

    private List<Statement> target() {
        return open.isEmpty() ? current.getMain().getStmts() : open.peek().target();
    }

    private void procedureSpec(int lineNumber, List<Token> tokens, String line) {
        Token name = tokens.get(0);
        String kind = tokens.size() > 1 ? tokens.get(1).text().toUpperCase() : "";
        if (!kind.equals("B") && !kind.equals("E")) {
            throw new ParseProblem("Malformed P spec: P NAME B or P NAME E expected", name.start(), line.length());
        }
        String procedureName = checkName(name);
        if (kind.equals("B")) {
            endProcedure();
            boolean duplicate = program.getProcedure(procedureName) != null;
            current = new CompilationUnit(procedureName);
            program.getProcedures().add(current);
            missingProcedureEnd = new Problem(lineNumber, name.start(), name.end(), "Missing P " + procedureName + " E");
            if (duplicate) {
                throw at(name, "Procedure " + procedureName + " already defined");
            }
        } else if (current == program || !current.getProcedureName().equals(procedureName)) {
            throw new ParseProblem("P " + procedureName + " E without P " + procedureName + " B", name.start(), line.length());
        } else {
            missingProcedureEnd = null;
            endProcedure();
        }
    }

    // closes the open blocks and procedure, each missing end being an error
    private void endProcedure() {
        while (!open.isEmpty()) {
            Block block = open.removeLast();
            problems.add(new Problem(block.line(), block.token().start(), block.token().end(),
                    "Missing " + (block.opcode().equals("BEGSR") ? "ENDSR" : "ENDIF")));
        }
        if (missingProcedureEnd != null) {
            problems.add(missingProcedureEnd);
            missingProcedureEnd = null;
        }
        current = program;
    }

    private AbstractDataDefinition lookup(CompilationUnit unit, String name, boolean global) {
        AbstractDataDefinition definition = DataDefinition.byName(unit.getDataDefinitions(), name);
        return definition == null && global && unit != program ? DataDefinition.byName(program.getDataDefinitions(), name) : definition;
    }

    // second pass: names, types, subroutines and procedures of the statements
    private void check(CompilationUnit unit) {
        List<Statement> statements = new ArrayList<>(unit.getMain().getStmts());
        unit.getSubroutines().forEach(s -> statements.addAll(s.getStmts()));
        for (int i = 0; i < statements.size(); i++) {
            Statement statement = statements.get(i);
            if (statement instanceof IfStmt) {
                statements.addAll(((IfStmt) statement).getBody());
            }
            try {
                check(unit, statement);
            } catch (ParseProblem p) {
                problem(statement.getPosition().getStart().getLine(), p);
            }
        }
    }

    private void check(CompilationUnit unit, Statement statement) {
        int start = statement.getPosition().getStart().getColumn();
        int end = statement.getPosition().getEnd().getColumn();
        Expression expression = statement.getExpression();
        if (statement.getOpcode().equals("IF") && expression != null && !Set.of(Kind.ON, Kind.OFF, Kind.INDICATOR).contains(expression.getKind())
                && !(expression.getKind() == Kind.BINARY && !"+-*/".contains(expression.getText()))) {
            throw new ParseProblem("Condition expected", expression.getColumn(), expression.getEndColumn());
        }
        if (statement.getOpcode().equals("CALLP") && program.getProcedure(statement.getName()) == null) {
            throw new ParseProblem("Procedure " + statement.getName() + " not defined", start, end);
        }
        if (statement.getOpcode().equals("EXSR") && unit.getSubroutine(statement.getName()) == null) {
            throw new ParseProblem("Subroutine " + statement.getName() + " not defined", start, end);
        }
        checkNames(unit, statement.getTarget());
        checkNames(unit, expression);
    }

    // every name defined, arrays (and only them) indexed
    private void checkNames(CompilationUnit unit, Expression expression) {
        if (expression == null) {
            return;
        }
        if (expression.getKind() == Kind.NAME || expression.getKind() == Kind.FIELD) {
            AbstractDataDefinition definition = lookup(unit, expression.getText(), true);
            if (definition == null) {
                throw new ParseProblem("Undefined name " + expression.getText(), expression.getColumn(),
                        expression.getColumn() + expression.getText().length());
            }
            if (expression.getKind() == Kind.FIELD) {
                boolean isDs = definition instanceof DataDefinition && ((DataDefinition) definition).isDataStructure();
                definition = isDs ? ((DataDefinition) definition).getField(expression.getField()) : null;
                if (definition == null) {
                    throw new ParseProblem(isDs ? "Undefined name " + expression.getText() + "." + expression.getField()
                            : expression.getText() + " is not a data structure", expression.getColumn(), expression.getEndColumn());
                }
            }
            if ((definition.getType() instanceof ArrayType) != (expression.getIndex() != null)) {
                throw new ParseProblem(expression.getText() + (expression.getIndex() == null ? " is an array: an index is needed"
                        : " is not an array"), expression.getColumn(), expression.getEndColumn());
            }
        }
        checkNames(unit, expression.getIndex());
        checkNames(unit, expression.getLeft());
        checkNames(unit, expression.getRight());
    }

    private void problem(int line, ParseProblem p) {
        problems.add(new Problem(line, p.getStart(), p.getEnd(), p.getMessage()));
    }

    private static Position position(int line, int start, int end) {
        return new Position(new Point(line, start), new Point(line, Math.max(start, end)), null);
    }

    private void report(String name, CopyBlocks copyBlocks) {
        if (problems.isEmpty()) {
            return;
        }
        problems.sort(Comparator.comparingInt(Problem::line));
        List<String> messages = new ArrayList<>();
        for (Problem problem : problems) {
            String message = problem.message() + " at: " + position(problem.line(), problem.start(), problem.end());
            Pair<Integer, CopyBlock> relative = copyBlocks.relativeLine(problem.line());
            Position own = position(relative.getFirst(), problem.start(), problem.end());
            SourceReference reference = relative.getSecond() == null
                    ? new SourceReference(SourceReferenceType.Program, name, relative.getFirst(), own)
                    : new SourceReference(SourceReferenceType.Copy, relative.getSecond().getCopyId().toString(), relative.getFirst(), own);
            configuration.getJarikoCallback().getOnError().invoke(new ErrorEvent(new RuntimeException(message), ErrorEventSource.Parser, reference));
            messages.add(message);
        }
        throw new RuntimeException(String.join("\n", messages));
    }
}
