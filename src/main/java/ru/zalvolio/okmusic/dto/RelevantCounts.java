/*
 * Holds counts for artists, albums and tracks. The fields are private and have no accessors, so
 * only reflection, such as field-based JSON mapping, can reach them.
 */
package ru.zalvolio.okmusic.dto;

public class RelevantCounts {

    private int artists;

    private int albums;

    private int tracks;

}
