package com.telbetix.jardis.core;

public class JardisConsts {

    public enum LanguageId {
        /**
         * RPG sources sit in folders named QRPGLESRC unless the session maps them otherwise.
         */
        RPG("QRPGLESRC");

        // the name of the folders holding the sources of the language
        private final String path;

        LanguageId(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

}
