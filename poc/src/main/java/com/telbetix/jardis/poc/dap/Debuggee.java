package com.telbetix.jardis.poc.dap;

import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.OutputEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a text file as a toy program, one non-blank line per statement. It understands "var x = 5"
 * and "x = a + 1" or "x = a - 1"; any other line is only logged.
 */
public class Debuggee implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Debuggee.class);
    private static final Pattern VAR_PATTERN = Pattern.compile("var (\\w+) = (\\d+)");
    private static final Pattern EXPR_PATTERN = Pattern.compile("(\\w+) = (\\d+|\\w+) (\\+|\\-) (\\d+|\\w+)");
    private Consumer<Integer> onStatement;
    private Runnable onEnd;
    private boolean stopped;
    /**
     * A TreeMap keyed by line number, so run visits statements in file order.
     */
    private final Map<Integer, String> statements = new TreeMap<>();
    private final Map<Variable, Integer> variables = new HashMap<>();
    private final Context context;

    public Debuggee(File src, Context context) throws IOException {
        this.context = context;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(src.toPath())))) {
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                // Numbering starts at 1 and counts blank lines, so keys match the editor's line
                // numbers even though blank lines are never stored.
                ++i;
                if (!line.trim().isEmpty()) {
                    statements.put(i, line);
                }
            }
        }
    }

    public void onStatement(Consumer<Integer> onStatement) {
        this.onStatement = onStatement;
    }

    public void onEnd(Runnable onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void run() {

        for (Map.Entry<Integer, String> entry : statements.entrySet()) {

            // Checked once per statement, so stop takes effect before the next line, not in the
            // middle of one.
            if (stopped) {
                break;
            }

            // Called before the line executes, and it may block to pause the program. It must be
            // set before run, or this throws a NullPointerException.
            onStatement.accept(entry.getKey());
            LOGGER.info("Executing {}", entry.getValue());
            this.sendLog("Executing: " + entry.getValue() + "\r\n", Category.console);
            String stmt = entry.getValue();
            Matcher varMatcher = VAR_PATTERN.matcher(stmt);
            if (varMatcher.matches()) {
                // Integer.parseInt throws NumberFormatException when the digits exceed int range,
                // for example 3000000000.
                variables.put(new Variable(varMatcher.group(1), true), Integer.parseInt(varMatcher.group(2)));
            }
            Matcher exprMatcher = EXPR_PATTERN.matcher(stmt);
            if (exprMatcher.matches()) {
                handleExpression(exprMatcher);
            }
        }
        // This also runs after a stop.
        this.onEnd.run();
    }

    private void handleExpression(Matcher exprMatcher) {

        String name = exprMatcher.group(1);
        int firstVal = 0;
        String first = exprMatcher.group(2);
        // operands that are not plain numbers are variable names
        if (!first.matches("\\d+")) {
            firstVal = variables.getOrDefault(new Variable(first, true), 0);
        } else {
            firstVal = Integer.parseInt(first);
        }

        String op = exprMatcher.group(3);
        int secondVal = 0;
        String second = exprMatcher.group(4);
        if (!second.matches("\\d+")) {
            secondVal = variables.getOrDefault(new Variable(second, true), 0);
        } else {
            secondVal = Integer.parseInt(second);
        }
        // int arithmetic wraps on overflow. For example, "x = 5 - b" with b unset gives 5.
        int result = firstVal + (op.equals("+") ? secondVal : -secondVal);
        variables.put(new Variable(name, true), result);
        LOGGER.info("Expression found. Result: {}", result);

    }

    public void stop() {
        this.stopped = true;
    }

    public Map<Integer, String> getStatements() {
        return statements;
    }
    
    public Map<Variable, Integer> getVariables() {
        return variables;
    }
    
    
    
    /**
     * Send failures are logged and not thrown, so a lost client does not halt the program.
     */
    private void sendLog(String log, Category category) {

        try {
            OutputEvent outputEvent = new OutputEvent();
            OutputEvent.Body body = new OutputEvent.Body();
            outputEvent.setBody(body);
            body.setCategory(category);
            body.setOutput(log);
            context.sendEvent(outputEvent);
        } catch (IOException ex) {
            LOGGER.error("Cannot send log", ex);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.stop();
    }

}
