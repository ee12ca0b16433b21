/*
 * Serves file reads for jar: URIs by loading the named resource from a class loader that
 * ResourceProgramFinderClassloaderFactory creates, and returns its bytes. A wrong scheme, a
 * missing resource, bad URI syntax and I/O failures all end in HandlingRequestError.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.telbetix.handler.TelbetixHandler;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;
import com.telbetix.jardis.jariko.commons.ResourceProgramFinderClassloaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class JarikoTelbetixHandler implements TelbetixHandler {

    private final JarikoLspHandlerHelpers jarikoLspHandlerHelpers;

    public JarikoTelbetixHandler(JarikoLspHandlerHelpers jarikoLspHandlerHelpers) {
        this.jarikoLspHandlerHelpers = jarikoLspHandlerHelpers;
    }

    public byte[] readFile(ReadFileParams readFileParams) throws HandlingRequestError {
        try {
            // Parsing checks the URI syntax and gives the scheme; a syntax error is wrapped in
            // HandlingRequestError below.
            URI uri = new URI(readFileParams.getUri());
            if (!"jar".equals(uri.getScheme())) {
                throw new HandlingRequestError("Invalid URI scheme: " + uri.getScheme() + ". Only scheme supported is 'jar'");
            }
            // A new class loader is created for every read.
            ClassLoader classLoader = ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader();
            // For "jar:/a/b.rpgle" this gives "/a/b.rpgle", and the next line drops the leading
            // slash to get "a/b.rpgle". ClassLoader resource names take no leading slash.
            String path = readFileParams.getUri().replace("jar:", "");
            // try-with-resources closes the stream; a null stream means the class loader has no
            // such resource.
            try (InputStream in = classLoader.getResourceAsStream(path.replaceAll("^/", ""))) {
                if (in == null) {
                    throw new HandlingRequestError("Resource not found: " + path);
                }
                return in.readAllBytes();
            }
        } catch (URISyntaxException | IOException e) {
            throw new HandlingRequestError(e);
        }
    }

}
