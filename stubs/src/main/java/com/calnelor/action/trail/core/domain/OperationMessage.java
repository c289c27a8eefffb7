/*
 * Stand-in for the audit trail starter's OperationMessage (outside code): one change of an object.
 */
package com.calnelor.action.trail.core.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationMessage {

    private Object objectId;
    private String objectOperation;
    private String objectOperationDetail;
    private String objectType;
}
