/* Stand-in for jariko's CommandLineProgram, written from its callers in Jardis: a program loaded by name through the program finders, run with a configuration. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.Interpreter;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.SourceParser;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.util.List;

import kotlin.Unit;

public class CommandLineProgram {

    private final String name;
    private final JavaSystemInterface systemInterface;
    private final String source;

    /**
     * @throws IllegalArgumentException when no finder of the system interface's RpgSystem has the program
     */
    public CommandLineProgram(String name, JavaSystemInterface systemInterface) {
        this.name = name;
        this.systemInterface = systemInterface;
        String found = null;
        for (RpgProgramFinder finder : systemInterface.getRpgSystem().getProgramFinders()) {
            found = finder.findRpgProgram(name);
            if (found != null) {
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Program " + name + " not found");
        }
        this.source = found;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses and runs the program, calling the configuration's hooks; errors are reported to its onError and thrown.
     */
    public void run(Configuration configuration) {
        List<RpgProgramFinder> finders = systemInterface.getRpgSystem().getProgramFinders();
        Runnable run = () -> {
            CompilationUnit compilationUnit = new SourceParser(configuration, finders).parse(name, source);
            Interpreter.runProgram(name, compilationUnit, configuration, systemInterface);
        };
        if (MainExecutionContext.INSTANCE.isCreated()) {
            run.run();
        } else {
            MainExecutionContext.INSTANCE.execute(configuration, systemInterface, context -> {
                context.setExecutionProgramName(name);
                run.run();
                return Unit.INSTANCE;
            });
        }
    }
}
