package io.tormera.sdk;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Suspending file operations; both save methods complete with an AssetInfo.
 */
public interface FileStore {
    
    Object deleteFile(String path, Continuation<? super Unit> continuation);
    
    Object saveFromPath(String sourcePath, String assetPath,
            Continuation<? super AssetInfo> continuation);
    
    Object saveStream(String path, InputStream input,
            String fileName, Continuation<? super AssetInfo> continuation) throws IOException;
}
