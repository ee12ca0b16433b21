/* Stand-in for jariko's MainExecutionContext, written from its callers in Jardis: one execution context per thread, for the length of a call. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.SystemInterface;

import kotlin.jvm.functions.Function1;

public class MainExecutionContext {

    public static final MainExecutionContext INSTANCE = new MainExecutionContext();

    private final ThreadLocal<Context> context = new ThreadLocal<>();

    private MainExecutionContext() {
    }

    public boolean isCreated() {
        return context.get() != null;
    }

    /**
     * Creates a context on this thread for the length of the call.
     */
    public <T> T execute(Configuration configuration, SystemInterface systemInterface, Function1<Context, T> mainExecution) {
        Context previous = context.get();
        Context created = new Context(configuration, systemInterface);
        context.set(created);
        try {
            return mainExecution.invoke(created);
        } finally {
            if (previous == null) {
                context.remove();
            } else {
                context.set(previous);
            }
        }
    }
}
