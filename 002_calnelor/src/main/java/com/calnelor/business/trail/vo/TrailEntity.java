/*
 * Holds one audited entity change, with its id, entity name, revision type and recorded property
 * values, and is serialized to JSON as the trail message detail.
 */
package com.calnelor.business.trail.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.history.RevisionMetadata;

@Getter
@Setter
@ToString
public class TrailEntity implements Serializable {
    private String id;
    private String entityName;
    private RevisionMetadata.RevisionType revisionType;
    private List<TrailProperty> properties;
}
