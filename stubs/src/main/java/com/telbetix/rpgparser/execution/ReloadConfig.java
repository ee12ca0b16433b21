/* Stand-in for jariko's ReloadConfig, written from its callers in Jardis: DB connections and the metadata producer of declared files. */
package com.telbetix.rpgparser.execution;

import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.rpgparser.interpreter.FileMetadata;

import kotlin.jvm.functions.Function1;

public class ReloadConfig {

    private final DBNativeAccessConfig nativeAccessConfig;
    private final Function1<String, FileMetadata> metadataProducer;

    public ReloadConfig(DBNativeAccessConfig nativeAccessConfig, Function1<String, FileMetadata> metadataProducer) {
        this.nativeAccessConfig = nativeAccessConfig;
        this.metadataProducer = metadataProducer;
    }

    public DBNativeAccessConfig getNativeAccessConfig() {
        return nativeAccessConfig;
    }

    public Function1<String, FileMetadata> getMetadataProducer() {
        return metadataProducer;
    }
}
