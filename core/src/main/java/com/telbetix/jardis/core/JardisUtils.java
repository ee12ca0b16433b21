/*
 * Offers two static helpers. One renders a throwable's full stack trace as text, and the other
 * reads build version metadata from a classpath properties file into an enum-keyed map.
 */
package com.telbetix.jardis.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JardisUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JardisUtils.class);

    public enum JardisVersionMetadata {
        Version("version"),
        Branch("branch"),
        Revision("revision");

        private final String key;

        JardisVersionMetadata(String key) {
            this.key = key;
        }
    }

    /**
     * Captures exactly what printStackTrace would print, including causes and suppressed
     * exceptions; a null throwable throws NullPointerException.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * @return the version metadata that the build writes in jardis-version.properties, empty when there are none
     */
    public static Map<JardisVersionMetadata, String> getJardisVersionMetadatas() {
        Map<JardisVersionMetadata, String> metadatas = new EnumMap<>(JardisVersionMetadata.class);
        try (InputStream in = JardisUtils.class.getResourceAsStream("/jardis-version.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                for (JardisVersionMetadata metadata : JardisVersionMetadata.values()) {
                    // A key absent from the file is still put, with a null value, which EnumMap
                    // permits, so a caller can get an entry that holds null.
                    metadatas.put(metadata, properties.getProperty(metadata.key));
                }
            }
        } catch (IOException e) {
            // The error is logged, not thrown, and the caller gets whatever map was filled,
            // possibly an empty one.
            LOGGER.error("Cannot read the version metadata", e);
        }
        return metadatas;
    }
}
