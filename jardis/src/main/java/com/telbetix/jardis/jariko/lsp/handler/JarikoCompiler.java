/*
 * Parses program text with jariko for the editor. parse builds a fresh configuration with
 * debugging information and the session's reload config, and routes each parse error to the error
 * consumer. It then hands the copy blocks and the parsed source to their consumers and returns the
 * AST. checkSyntax only logs a failed parse, while compile lets the failure reach its caller and
 * otherwise writes the AST as pretty-printed JSON.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.google.gson.GsonBuilder;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;
import com.telbetix.rpgparser.parsing.facade.SourceParser;
import com.telbetix.rpgparser.utils.Format;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the text of a program with jariko, its copies found through the finders of the session
 */
public class JarikoCompiler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoCompiler.class);

    private final Context context;

    public JarikoCompiler(Context context) {
        this.context = context;
    }

    /**
     * Only a RuntimeException is caught and logged at debug level; any other throwable propagates
     * to the caller.
     */
    public void checkSyntax(String text, Consumer<CopyBlocks> copyBlocksConsumer, Consumer<ErrorEvent> errorConsumer,
                            Consumer<String> parsedSourceConsumer) {
        try {
            parse(text, copyBlocksConsumer, errorConsumer, parsedSourceConsumer);
        } catch (RuntimeException e) {
            // the errors have gone to the consumer
            LOGGER.debug("Not compiled: {}", e.getMessage());
        }
    }

    /**
     * Writes the AST of the program in the given format; a program that does not parse throws its errors
     */
    public void compile(String text, OutputStream outputStream, Format format, Consumer<CopyBlocks> copyBlocksConsumer,
                        Consumer<ErrorEvent> errorConsumer, Consumer<String> parsedSourceConsumer) throws IOException {
        CompilationUnit compilationUnit = parse(text, copyBlocksConsumer, errorConsumer, parsedSourceConsumer);
        // Only JSON is written; for any other format the stream is left untouched.
        if (format == Format.JSON) {
            outputStream.write(new GsonBuilder().setPrettyPrinting().create().toJson(compilationUnit).getBytes(StandardCharsets.UTF_8));
        }
    }

    private CompilationUnit parse(String text, Consumer<CopyBlocks> copyBlocksConsumer, Consumer<ErrorEvent> errorConsumer,
                                  Consumer<String> parsedSourceConsumer) {
        JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
        // A new Configuration is built on every call, so editor parses take only the reload config
        // from the session and never change the session's configuration.
        Configuration configuration = new Configuration();
        configuration.getOptions().setDebuggingInformation(true);
        configuration.setReloadConfig(jarikoDebugeeContext.getConfiguration().getReloadConfig());
        // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
        configuration.getJarikoCallback().setOnError(errorEvent -> {
            errorConsumer.accept(errorEvent);
            return Unit.INSTANCE;
        });
        CompilationUnit compilationUnit = new SourceParser(configuration, jarikoDebugeeContext.getProgramFinders()).parse(null, text);
        // These consumers run only after parsing returns; when parse throws, only errors already
        // reported through the callback have reached a consumer.
        copyBlocksConsumer.accept(compilationUnit.getCopyBlocks());
        parsedSourceConsumer.accept(compilationUnit.getSource());
        return compilationUnit;
    }
}
