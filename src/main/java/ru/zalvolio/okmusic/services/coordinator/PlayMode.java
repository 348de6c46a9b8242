/*
 * Enumerates two play modes, REGULAR and FROM_SEARCH.
 */
package ru.zalvolio.okmusic.services.coordinator;

public enum PlayMode {
    REGULAR,
    FROM_SEARCH,
}
