package io.tormera.sdk;

import androidx.compose.ui.graphics.ImageBitmap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ImageLoader2 {
    
    Object clearCache(String path, Continuation<? super Unit> continuation);
    
    Object decodeStream(InputStream inputStream, String path,
            Continuation<? super ImageBitmap> continuation) throws IOException;
    
    /**
     * Blocking call, unlike the other two methods; may throw IOException or FileNotFoundException.
     */
    ImageBitmap loadBitmap(String path) throws IOException, FileNotFoundException;
}
