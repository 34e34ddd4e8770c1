/*
 * Deletes each listed path in turn; an empty list does nothing.
 */
package io.tormera.sdk

suspend fun FileStore.deleteFiles(files : List<String>) {
    for(path in files){
        deleteFile(path)
    }
}
