/* Stand-in for jariko's Configuration, written from its callers in Jardis: options, reload configuration and hooks of parsing and running. */
package com.telbetix.rpgparser.execution;

public class Configuration {

    private Options options = new Options();
    private ReloadConfig reloadConfig = null;
    private JarikoCallback jarikoCallback = new JarikoCallback();

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public ReloadConfig getReloadConfig() {
        return reloadConfig;
    }

    public void setReloadConfig(ReloadConfig reloadConfig) {
        this.reloadConfig = reloadConfig;
    }

    public JarikoCallback getJarikoCallback() {
        return jarikoCallback;
    }

    public void setJarikoCallback(JarikoCallback jarikoCallback) {
        this.jarikoCallback = jarikoCallback;
    }
}
