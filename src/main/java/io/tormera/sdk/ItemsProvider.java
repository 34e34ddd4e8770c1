/*
 * Supplies a list of owned game products on request.
 */
package io.tormera.sdk;

import java.util.List;

public interface ItemsProvider {
    List<OwnedGameProduct> getItems();
}
