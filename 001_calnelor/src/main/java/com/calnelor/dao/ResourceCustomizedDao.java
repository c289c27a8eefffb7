package com.calnelor.dao;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import com.calnelor.query.ResourceQueryHelper;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

import java.util.List;

/**
 * Resource queries with an attribute selection: the resources matching the query are loaded whole
 * (the names of parents and apps are filled by the service).
 */
@Repository
public class ResourceCustomizedDao {

    private final ResourceDao resourceDao;

    public ResourceCustomizedDao(ResourceDao resourceDao) {
        this.resourceDao = resourceDao;
    }

    public Page<Resource> findAttributes(ResourceModel.Request.Query query, Pageable pageable) {
        return resourceDao.findAll(ResourceQueryHelper.querySpecification(query), pageable, EntityGraphs.named("Resource.graph"));
    }

    public List<Resource> findAttributes(ResourceModel.Request.Query query, Sort sort) {
        return resourceDao.findAll(ResourceQueryHelper.querySpecification(query), sort == null ? Sort.unsorted() : sort, EntityGraphs.named("Resource.graph"));
    }
}
