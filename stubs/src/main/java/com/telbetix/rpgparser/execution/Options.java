/* Stand-in for jariko's Options, written from its callers in Jardis: parsing options. */
package com.telbetix.rpgparser.execution;

public class Options {

    private boolean debuggingInformation;

    public boolean isDebuggingInformation() {
        return debuggingInformation;
    }

    public void setDebuggingInformation(boolean debuggingInformation) {
        this.debuggingInformation = debuggingInformation;
    }
}
