/*
 * Stand-in for io.geewit's SimpleNodeSign (outside code that no registry serves): a node id with
 * its sign.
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
public class SimpleNodeSign<ID> {

    private ID id;

    private Integer sign;
}
