/*
 * Carries the full body of one DataSource fetch to its callback's onResult.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * The bytes that a DataSource fetched from a track's url.
 */
final class ItemResult {
    final byte[] data;

    ItemResult(byte[] data) {
        this.data = data;
        }
    }
