/*
 * Stand-in for io.geewit's NodeSignParameter (outside code that no registry serves): a sign
 * requested for one node, and whether it is passed down to the node's descendants.
 */
package io.geewit.core.utils.tree;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NodeSignParameter<ID> {

    private ID id;

    private Integer sign;

    /**
     * Whether the sign is passed down (read by the sign consumers as transmissionDown).
     */
    private Boolean transmission;

    public Boolean getTransmissionDown() {
        return transmission;
    }
}
