/*
 * Manages tags and their binding to company or tenant entities through the tag, tag-relation,
 * company and tenant DAOs. Tags can be listed by page or fuzzy name, read by id, deleted, created
 * or updated. Binding checks the entity type, that the entity exists and that the tag ids are
 * valid, then replaces all of that entity's relations with new rows in one transaction. An empty
 * tag list clears the relations instead. queryTagsByEntity reads the relations back, grouped by
 * entity id.
 */
package com.calnelor.business.tag.service;

import com.calnelor.api.model.TagModel;
import com.calnelor.bo.tag.TagEntityBo;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.TagDao;
import com.calnelor.dao.TagRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.Tag;
import com.calnelor.entity.TagRel;
import com.calnelor.entity.Tenant;
import com.calnelor.enums.BaseEnum;
import com.calnelor.enums.TagEntityTypeEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagService {
    private static final Integer MAX_BIND_TAG_NUM = 5;
    /**
     * MAX_BIND_TAG_NUM is joined into the text when the constant is built, so the message holds
     * the literal 5; {0} is filled later with the entity type description.
     */
    private static final String ERROR = "同一个{0}最多绑定" + MAX_BIND_TAG_NUM + "个标签";
    private static final String BIND_ERROR = "请选择绑定的{0}";
    private static final String BIND_ENTITY_ERROR = "选择的{0}不存在";
    private final TagDao tagDao;
    private final TagRelDao tagRelDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;

    public TagService(TagDao tagDao,
                      TagRelDao tagRelDao,
                      CompanyDao companyDao,
                      TenantDao tenantDao) {
        this.tagDao = tagDao;
        this.tagRelDao = tagRelDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
    }

    /**
     * 分页
     */
    public Page<TagModel.Response.QueryResult> findByQuery(TagModel.Request.Query query, Pageable pageable) {
        Page<TagModel.Response.QueryResult> page;
        // The query's values are only used when name or code is non-blank. If one is non-blank,
        // both values are passed as they are, even a blank or null one. A null query, or one with
        // both blank, sends empty strings instead.
        if (query != null && (StringUtils.isNotBlank(query.getTagName()) || StringUtils.isNotBlank(query.getTagCode())))
            page = tagDao.queryTagByPage(query.getTagName(), query.getTagCode(), pageable);
        else
            page = tagDao.queryTagByPage("", "", pageable);
        return page;
    }

    /**
     * 模糊查询
     */
    public List<TagModel.Response.QueryResult> findByName(String name) {
        if (StringUtils.isNotBlank(name)) {
            return tagDao.findByNameByFuzzy(name);
        }
        return Collections.emptyList();
    }

    /**
     * 删除
     */
    public Integer deleteById(Long tagId) {
        // A null, zero or negative id becomes a null list, not a one-element list, before it is
        // passed to deleteByIds.
        List<Long> ids = !Objects.isNull(tagId) && tagId > 0 ? Collections.singletonList(tagId) : null;
        return tagDao.deleteByIds(ids);
    }

    /**
     * 获取一条标签
     */
    public TagModel.Response.QueryResult queryById(Long tagId) {
        // Reuses the list query and takes the first row; an empty result throws
        // IllegalArgumentException.
        List<TagModel.Response.QueryResult> results = tagDao.queryTagByIds(Collections.singletonList(tagId));
        if (CollectionUtils.isNotEmpty(results)) return results.get(0);
        throw new IllegalArgumentException("该标签不存在");
    }

    /**
     * @description: 新建或更新标签
     * @param: [create, tagId]
     * @return: java.lang.Long
     */
    public Long createOrUpdate(TagModel.Request.Create create, Long tagId) {
        // In the update branch id is just tagId.
        Long id = Objects.isNull(tagId) ? SnowflakeGenerator.id(Tag.class) : tagId;
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tag;
        // Create path: the returned id is the one held by the entity after saveAndFlush.
        if (Objects.isNull(tagId)) {
            Tag newTag = buildTag(create.getTagName(), create.getTagCode(), create.getTagDesc());
            Tag res = tagDao.saveAndFlush(newTag);
            tag = res.getId();
        } else {
            // Update path: an empty code falls back to the id as text, so tagId 42 stores code
            // "42"; an empty description becomes "". The tag name is not passed to updateTag. The
            // call returns tagId if at least one row changed, otherwise 0L.
            String code = StringUtils.isEmpty(create.getTagCode()) ? String.valueOf(tagId) : create.getTagCode();
            String desc = StringUtils.isEmpty(create.getTagDesc()) ? "" : create.getTagDesc();
            int res = tagDao.updateTag(id, desc, code, authorizedUser.getId(), authorizedUser.getUserName());
            tag = res > 0 ? tagId : 0L;
        }
        return tag;
    }

    /**
     * Rolls back on any Exception, so removing old relations and inserting new ones commit
     * together or not at all.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    /**
     * @description: 绑定标签和实体
     * @param: [bind]
     * @return: void
     */
    public void bindTagRel(TagModel.Request.Bind bind) {
        // 验证实体类型
        TagEntityTypeEnum tagEntityTypeEnum = BaseEnum.getEnum(TagEntityTypeEnum.class, bind.getType());
        // The entity type is resolved first so that every error message below can name it.
        if (bind.getId() == null)
            throw new IllegalArgumentException(MessageFormat.format(BIND_ERROR, tagEntityTypeEnum.getTypeDesc()));

        // 解绑
        if (CollectionUtils.isEmpty(bind.getTagIds())) {
            // With no tag ids, every relation for this entity id and type is deleted. This returns
            // before the entity existence check.
            List<TagRel> rels = tagRelDao.findByEntityIdAndType(bind.getId(), bind.getType());
            if (CollectionUtils.isNotEmpty(rels)) {
                tagRelDao.deleteAll(rels);
            }
            return;
        }
        // 验证实体是否存在
        long entityId;
        // COMPANY is looked up through companyDao and every other type through tenantDao. A
        // missing row gives 0, which is rejected below.
        if (TagEntityTypeEnum.COMPANY.equals(tagEntityTypeEnum)) {
            Optional<Company> res = companyDao.findById(bind.getId());
            entityId = res.isPresent() ? res.get().getCompanyId() : 0;
        } else {
            Optional<Tenant>  res = tenantDao.findById(bind.getId());
            entityId = res.isPresent() ? res.get().getTenantId() : 0;
        }
        if (entityId <= 0) {
            throw new IllegalArgumentException(MessageFormat.format(BIND_ENTITY_ERROR, tagEntityTypeEnum.getTypeDesc()));
        }
        // 最多可以绑定5个标签
        List<Long> tagIdList = bind.getTagIds().stream().filter(x -> x > 0).distinct().collect(Collectors.toList());

        // tagIdList drops non-positive and duplicate ids, so [3, 3, 0, 7] becomes [3, 7]. The
        // limit of five counts only those distinct ids.
        if (CollectionUtils.isNotEmpty(bind.getTagIds())) {
            if (tagIdList.size() > MAX_BIND_TAG_NUM) {
                throw new IllegalArgumentException(MessageFormat.format(ERROR, tagEntityTypeEnum.getTypeDesc()));
            }
            // 验证标签是否都存在
            List<TagModel.Response.QueryResult> list = tagDao.queryTagByIds(tagIdList);
            // Fewer rows than requested ids means some id has no tag. A list of only non-positive
            // ids filters to empty and is rejected here too.
            if (CollectionUtils.isEmpty(list) || list.size() < tagIdList.size()) {
                throw new IllegalArgumentException("不能绑定不存在的标签列表");
            }
            bindTagIds(tagIdList, bind.getId(), tagEntityTypeEnum);
        }
    }

    /**
     * @description: 绑定,先解绑之前的,再新增
     * @param: [tagIds, entityId, entityType]
     * @return: void
     */
    private void bindTagIds(List<Long> tagIds, Long entityId, TagEntityTypeEnum entityType) {
        // Old relations are deleted before inserting, so binding replaces rather than appends: an
        // entity bound to [1, 2] and then to [2, 3] ends with [2, 3].
        tagRelDao.deleteRelByEntity(entityId, entityType.getType());

        List<TagRel> rels = tagIds.stream().map(tagId -> {
            TagRel tagRel = buildRel(tagId, entityId, entityType);
            return tagRel;
        }).collect(Collectors.toList());
        tagRelDao.saveAll(rels);
    }

    /**
     * Only the tag id, entity id and entity type code are set.
     */
    private TagRel buildRel(Long tagId, Long entityId, TagEntityTypeEnum entityType) {
        TagRel tagRel = new TagRel();
        tagRel.setTagId(tagId);
        tagRel.setEntityId(entityId);
        tagRel.setEntityType(entityType.getType());
        return tagRel;
    }

    /**
     * @description: 创建tag
     * @param: [name, code, desc]
     * @return: com.calnelor.entity.Tag
     */
    private Tag buildTag(String name, String code, String desc) {
        // An empty code or description is stored as ""; the name is stored as given.
        Tag tag = new Tag();
        tag.setTagCode(StringUtils.isEmpty(code) ? "" : code);
        tag.setTagDesc(StringUtils.isEmpty(desc) ? "" : desc);
        tag.setTagName(name);
        return tag;
    }

    /**
     * @description: 根据租户或者公司id查询
     * @param: [entityIds, tagEntityTypeEnum]
     * @return: java.util.Map<java.lang.Long,java.util.List<com.calnelor.entity.Tag>>
     */
    public Map<Long, List<Tag>> queryTagsByEntity(Collection<Long> entityIds, TagEntityTypeEnum tagEntityTypeEnum) {
        // A null or empty input returns an empty map without a DAO call.
        if (CollectionUtils.isEmpty(entityIds) || Objects.isNull(tagEntityTypeEnum)) {
            return Collections.emptyMap();
        }
        List<TagEntityBo> tagTenantBos = tagDao.findByEntityId(entityIds, tagEntityTypeEnum.getType());
        // Each row becomes a new Tag grouped under its entity id. Entities with no bound tags are
        // absent from the map, not mapped to empty lists.
        Map<Long, List<Tag>> collect = tagTenantBos.stream().collect(Collectors.groupingBy(TagEntityBo::getEntityId,
                Collectors.mapping(this::buildTagFromBo, Collectors.toList())));
        return collect;
    }

    private Tag buildTagFromBo(TagEntityBo bo) {
        Tag tag = new Tag();
        // Copies the properties whose names and types match from the row onto the new Tag.
        BeanUtils.copyProperties(bo, tag);
        return tag;
    }

    /**
     * @description: 解绑
     * @param: [bindId]
     * @return: java.lang.Integer
     */
    public Integer unbindTag(List<Long> bindId) {
        // The list goes straight to deleteRelByIds with no checks here, and its count is returned.
        return tagRelDao.deleteRelByIds(bindId);
    }
}
