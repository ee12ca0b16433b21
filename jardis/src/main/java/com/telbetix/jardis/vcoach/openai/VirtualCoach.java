/*
 * A completion helper whose constructors and complete method all throw
 * UnsupportedOperationException, so no instance can be obtained and no completion is delivered.
 * The single-argument constructor passes 20 and CodeDaVinci002 to the three-argument one. The
 * fields are assigned before the throw, but no caller ever receives the object.
 */
package com.telbetix.jardis.vcoach.openai;

import com.telbetix.jardis.core.JardisSession;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualCoach {
    private final JardisSession jardisSession;
    private final Gpt3Model model;
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualCoach.class);

    public VirtualCoach(JardisSession jardisSession, int timeoutSeconds, Gpt3Model model) {
        this.model = model;
        this.jardisSession = jardisSession;
        throw new UnsupportedOperationException("No longer supported.");
    }

    public VirtualCoach(JardisSession jardisSession) {
        // Delegates to the throwing constructor, so this constructor throws as well.
        this(jardisSession, 20, Gpt3Model.CodeDaVinci002);
    }

    public void complete(LanguageCompletion languageCompletion, String prompt, Consumer<String> completion) {
        throw new UnsupportedOperationException("No longer supported.");
    }

    private String loadFewShotExamples(String languageId) throws URISyntaxException, IOException {
        return new String(Files.readAllBytes(Paths.get(
                Objects.requireNonNull(getClass().getResource(languageId + ".few-shot.txt")).toURI()
        )));
    }
}
