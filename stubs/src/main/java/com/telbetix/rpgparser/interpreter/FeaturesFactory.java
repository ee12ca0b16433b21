/* Stand-in for jariko's FeaturesFactory, written from its callers in Jardis: tells the version of the stand-in's build, from jariko-version.properties. */
package com.telbetix.rpgparser.interpreter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FeaturesFactory {

    public static final FeaturesFactory INSTANCE = new FeaturesFactory();

    private FeaturesFactory() {
    }

    public JarikoVersion getJarikoVersionVersion() {
        Properties properties = new Properties();
        try (InputStream in = FeaturesFactory.class.getResourceAsStream("/jariko-version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read jariko-version.properties", e);
        }
        return new JarikoVersion(properties.getProperty("version"), properties.getProperty("branch"),
                properties.getProperty("revision"), properties.getProperty("buildtime"));
    }
}
