package com.calnelor.domain.org;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;

/**
 * Columns of an org extension (key/value attached to an org), shared by the OrgExtension entity.
 */
@Getter
@Setter
@MappedSuperclass
public class OrgExtensionDto implements Serializable {
    @Column(name = "org_struct_id")
    protected Long orgStructId;

    @Column(name = "extension_key")
    protected String extensionKey;

    @Column(name = "extension_value")
    protected String extensionValue;

    @Column(name = "status")
    protected Integer status;
}
