/*
 * Specialises Provider for MetaDTO values and adds no methods.
 */
package io.tormera.sdk;

public interface UaSource extends Provider<MetaDTO> {
}
