/*
 * Message describing a program that can be attached to: a random UUID string as id, a name, the
 * thread that built it, and a function that turns a JardisSession into a JarikoDebugeeContext.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.util.UUID;
import java.util.function.Function;

public class AttachableProgram implements Message {

    private final String id;

    private final String name;

    /**
     * Captured from Thread.currentThread() in the constructor, so it is the thread that created
     * this object, not the one that later reads it.
     */
    private final Thread currentThread;

    /**
     * Not invoked here; getContextSupplier hands it out so the context is built only once a
     * session exists.
     */
    private final Function<JardisSession, JarikoDebugeeContext> contextSupplier;

    public AttachableProgram(String name, Function<JardisSession, JarikoDebugeeContext> contextSupplier) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.currentThread = Thread.currentThread();
        this.contextSupplier = contextSupplier;
    }

    public String getId() {
        return id;
    }

    public Function<JardisSession, JarikoDebugeeContext> getContextSupplier() {
        return contextSupplier;
    }

    public String getName() {
        return name;
    }

    public Thread getCurrentThread() {
        return currentThread;
    }

    @Override
    public String toString() {
        return "AttachableProgram{" +
                "id=" + id +
                ", name=" + name +
                ", currentThread=" + currentThread +
                ", contextSupplier=" + contextSupplier +
                '}';
    }
}
