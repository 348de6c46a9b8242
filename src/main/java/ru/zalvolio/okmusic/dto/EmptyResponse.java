/*
 * Response subtype that adds no fields, so only what Response itself declares is read from the
 * reply.
 */
package ru.zalvolio.okmusic.dto;

public class EmptyResponse extends Response {
}
