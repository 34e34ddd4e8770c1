package io.tormera.sdk

/**
 * The manifest (Manifest) under the names its other users give it.
 */
internal typealias ManifestDto = Manifest
