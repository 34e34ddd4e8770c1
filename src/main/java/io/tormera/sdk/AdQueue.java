/*
 * A Consumer that takes batches of ads through enqueue and also offers flush.
 */
package io.tormera.sdk;

import java.util.List;

public interface AdQueue extends Consumer {

    public void enqueue(List<Ad> ads);

    public void flush();
}
