package com.telbetix.jardis.core;

/**
 * What the LSP and the DAP contexts of a connection have in common
 */
public interface Context {

    /**
     * Every connection, LSP or DAP, reads the same server-wide configuration through this.
     */
    JardisConfiguration getJardisConfiguration();

}
