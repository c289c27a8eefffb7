/*
 * Stand-in for io.geewit's ErrorCode (outside code that no registry serves): an error that carries
 * a code for the response body.
 */
package io.geewit.core.exception;

public interface ErrorCode {

    String getCode();
}
