/* Stand-in for jariko's FileMetadata, written from its callers in Jardis: the fields of a DB file, read from plain JSON. */
package com.telbetix.rpgparser.interpreter;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileMetadata {

    private String name;
    private List<DbField> fields = new ArrayList<>();

    /**
     * Reads {"name":"CUSTOMER","fields":[{"name":"CUSTID","type":"numeric","length":5,"decimals":0}, ...]};
     * a field's type is "char" or "numeric".
     */
    public static FileMetadata createInstance(InputStream inputStream) {
        FileMetadata metadata = new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), FileMetadata.class);
        if (metadata == null || metadata.name == null) {
            throw new IllegalArgumentException("File metadata without a name");
        }
        if (metadata.fields == null) {
            metadata.fields = new ArrayList<>();
        }
        return metadata;
    }

    public String getName() {
        return name;
    }

    public List<DbField> getFields() {
        return fields;
    }

    public static class DbField {

        private String name;
        private String type;
        private int length;
        private int decimals;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getLength() {
            return length;
        }

        public int getDecimals() {
            return decimals;
        }
    }
}
