/*
 * Holds one tag as bound to one entity: the entity's id, then the tag's id, name, code and
 * description.
 */
package com.calnelor.bo.tag;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tag bound to an entity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagEntityBo {
    private Long entityId;
    private Long id;
    private String tagName;
    private String tagCode;
    private String tagDesc;
}
