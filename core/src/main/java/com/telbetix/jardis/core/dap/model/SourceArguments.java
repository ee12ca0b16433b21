/*
 * Names the source whose content the client asks for.
 */
package com.telbetix.jardis.core.dap.model;

public class SourceArguments {
    private Source source;

    public Source getSource() {
        return source;
    }
}
