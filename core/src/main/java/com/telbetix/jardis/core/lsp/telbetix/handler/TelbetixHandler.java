package com.telbetix.jardis.core.lsp.telbetix.handler;

import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;

/**
 * Handles the telbetix/* extensions of LSP
 */
public interface TelbetixHandler {

    /**
     * telbetix/readFile
     *
     * @return the bytes of the file
     */
    byte[] readFile(ReadFileParams readFileParams) throws HandlingRequestError;
}
