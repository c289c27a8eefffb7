/*
 * Stand-in for the file storage client's Policy (outside code): who may read a stored file.
 */
package com.calnelor.tower.file.client.model;

public enum Policy {
    PRIVATE_POLICY,
    PUBLIC_POLICY
}
