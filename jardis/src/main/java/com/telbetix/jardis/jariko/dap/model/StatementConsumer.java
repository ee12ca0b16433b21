/*
 * Callback receiving a debugging source together with a statement reference inside it.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.rpgparser.parsing.facade.SourceReference;

@FunctionalInterface
public interface StatementConsumer {

    void accept(DebuggingSource debuggingSource, SourceReference statement);

}
