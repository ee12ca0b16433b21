package com.telbetix.jardis.core;

/**
 * One-time setup, run before the first logger is created: the server logs with time and thread
 * unless the logger is configured otherwise
 */
public class JardisSetup {

    public JardisSetup() {
        setDefault("org.slf4j.simpleLogger.showDateTime", "true");
        setDefault("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Only fills a gap, so a value given on the command line with -D still wins.
     */
    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
