package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * What jariko needs to load and run the programs of a session
 */
public class JarikoDebugeeContext {

    private final Configuration configuration;
    private final JavaSystemInterface javaSystemInterface;
    private final List<RpgProgramFinder> programFinders;
    /**
     * Wrapped in a synchronized map so single reads and writes are thread safe; iterating over it
     * still needs a lock on the map itself.
     */
    private final Map<Integer, URI> sourceReferenceIds = Collections.synchronizedMap(new HashMap<>());
    /**
     * Starts empty rather than null, so getJobId returns null only if setJobId was given null.
     */
    private String jobId = "";

    // loads a program by name through the finders of the context
    private final BiFunction<JarikoDebugeeContext, String, CommandLineProgram> loadable = (context, name) -> {
        // The finders are set on the shared system before every load, so the name is resolved
        // through this context's finders and not through those left by an earlier load.
        context.getJavaSystemInterface().getRpgSystem().replaceProgramFinders(context.getProgramFinders());
        return new CommandLineProgram(name, context.getJavaSystemInterface());
    };

    // runs a loaded program with the configuration of the context
    private final BiFunction<JarikoDebugeeContext, CommandLineProgram, Object> executable = (context, program) -> {
        // The returned null only fits the BiFunction shape; execute ignores it.
        program.run(context.getConfiguration());
        return null;
    };

    public JarikoDebugeeContext(Configuration configuration, JavaSystemInterface javaSystemInterface, List<RpgProgramFinder> programFinders) {
        this.configuration = configuration;
        this.javaSystemInterface = javaSystemInterface;
        this.programFinders = programFinders;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public JavaSystemInterface getJavaSystemInterface() {
        return javaSystemInterface;
    }

    public List<RpgProgramFinder> getProgramFinders() {
        return programFinders;
    }

    /**
     * @return the job the programs run for, empty when none is given
     */
    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public BiFunction<JarikoDebugeeContext, String, CommandLineProgram> getLoadable() {
        return loadable;
    }

    public BiFunction<JarikoDebugeeContext, CommandLineProgram, Object> getExecutable() {
        return executable;
    }

    public CommandLineProgram createCommandLineProgram(String name) {
        return loadable.apply(this, name);
    }

    public void execute(CommandLineProgram commandLineProgram) {
        executable.apply(this, commandLineProgram);
    }

    /**
     * @return the URIs of the sources served from the class path, by DAP source reference
     */
    public Map<Integer, URI> getSourceReferenceIds() {
        return sourceReferenceIds;
    }

    public Function<String, URI> getSourceUriSupplier() {
        // Passes the getter rather than the list, so the supplier reads the finders through this
        // context each time it is used.
        return JarikoUtils.sourceUriSupplier(this::getProgramFinders);
    }
}
