/*
 * Manages tags and their binding to companies or tenants. Tags are created or updated through
 * TagDao, and bindTagRel replaces an entity's tag relations in one transaction. An empty tag list
 * clears them; otherwise the entity must exist, at most five distinct positive tag ids are allowed
 * and every one must exist. Old relation rows are deleted before the new ones are saved.
 * queryTagsByEntity groups bound tags by entity id for callers that handle many entities at once.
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
    /**
     * Checked by bindTagRel after duplicates and non-positive ids are dropped.
     */
    private static final Integer MAX_BIND_TAG_NUM = 5;
    /**
     * MessageFormat fills {0} with the entity type's description; the same holds for the two
     * messages below.
     */
    private static final String ERROR = "同一个{0}最多绑定" + MAX_BIND_TAG_NUM + "个标签";
    private static final String BIND_ERROR = "请选择绑定的{0}";
    private static final String BIND_ENTITY_ERROR = "选择的{0}不存在";

    private final TagDao tagDao;
    private final TagRelDao tagRelDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;

    public TagService(TagDao tagDao, TagRelDao tagRelDao, CompanyDao companyDao, TenantDao tenantDao) {
        this.tagDao = tagDao;
        this.tagRelDao = tagRelDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
    }

    public Page<TagModel.Response.QueryResult> findByQuery(TagModel.Request.Query query, Pageable pageable) {
        Page<TagModel.Response.QueryResult> page;

        // When the query is null, or both name and code are blank, empty strings are passed;
        // otherwise the fields go to the DAO as given, even if one of them is blank or null.
        if (query != null && (StringUtils.isNotBlank(query.getTagName()) || StringUtils.isNotBlank(query.getTagCode()))) {
            page = tagDao.queryTagByPage(query.getTagName(),query.getTagCode(),pageable);
        } else {
            page = tagDao.queryTagByPage("","",pageable);
        }
        return page;
    }

    public List<TagModel.Response.QueryResult> findByName(String name) {
        // A blank name returns an empty list without a database call.
        if(StringUtils.isNotBlank(name)) {
            return tagDao.findByNameByFuzzy(name);
        }

        return Collections.emptyList();
    }

    public Integer deleteById(Long tagId) {
       // A null or non-positive id turns into a null list, which is passed to deleteByIds
       // unchanged; the return value is the DAO's count.
       List<Long> ids = !Objects.isNull(tagId) && tagId >0L ? Collections.singletonList(tagId): null;
       return tagDao.deleteByIds(ids);
    }

    public  TagModel.Response.QueryResult queryById(Long tagId) {

        // Throws IllegalArgumentException when the id matches no tag.
        List<TagModel.Response.QueryResult> results = tagDao.queryTagByIds(Collections.singletonList(tagId));

        if(CollectionUtils.isNotEmpty(results)) {
            return results.get(0);
        }

        throw new IllegalArgumentException("该标签不存在");
    }

    /**
     * A null tagId creates and saves a new tag and returns the id from the saved entity. Otherwise
     * the tag is updated with the current user recorded as the updater, and the method returns
     * tagId when a row changed or 0 when none did.
     */
    public Long createOrUpdate(TagModel.Request.Create create, Long tagId) {

        Long id = Objects.isNull(tagId) ? SnowflakeGenerator.id(Tag.class) : tagId;
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tag ;
        if(tagId == null) {
            Tag newTag = buildTag(create.getTagName(), create.getTagCode(), create.getTagDesc());
            Tag res = tagDao.saveAndFlush(newTag);
            tag = res.getId();

        } else {
            // A blank code falls back to the id as text, so tagId 42 gets code "42"; a blank
            // description is stored as "".
            String code = StringUtils.isEmpty(create.getTagCode()) ? String.valueOf(tagId) : create.getTagCode();
            String desc = StringUtils.isEmpty(create.getTagDesc()) ? "" : create.getTagDesc();
            int res = tagDao.updateTag(id, desc, code, authorizedUser.getId(), authorizedUser.getUserName());
            tag = res > 0 ? tagId : 0L;
        }

        return tag;
    }

    /**
     * 绑定标签
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void bindTagRel(TagModel.Request.Bind bind) {
        // The resolved type supplies the description used in every error message below.
        TagEntityTypeEnum tagEntityTypeEnum = BaseEnum.getEnum(TagEntityTypeEnum.class, bind.getType());

        if(bind.getId() == null) {
            throw   new IllegalArgumentException(MessageFormat.format(BIND_ERROR, tagEntityTypeEnum.getTypeDesc()));
        }

        // An empty tag list means unbind everything; rows are found by entity id and type, and the
        // entity's existence is not checked on this path.
        if(CollectionUtils.isEmpty(bind.getTagIds())) {
            // 清空数据
            List<TagRel> rels = tagRelDao.findByEntityIdAndType(bind.getId(), bind.getType());

            if(CollectionUtils.isNotEmpty(rels)){
                tagRelDao.deleteAll(rels);
            }

            return;
        }

        long entityId;
        // Any type other than COMPANY is looked up as a tenant; a missing entity leaves entityId
        // at 0, which triggers the exception below.
        if(TagEntityTypeEnum.COMPANY.equals(tagEntityTypeEnum)) {
            Optional<Company> res = companyDao.findById(bind.getId());
            entityId = res.isPresent() ? res.get().getCompanyId() : 0L;

        } else {
            Optional<Tenant> res = tenantDao.findById(bind.getId());
            entityId = res.isPresent() ? res.get().getTenantId() : 0L;
        }

        if(entityId <= 0) {
            throw  new IllegalArgumentException(MessageFormat.format(BIND_ENTITY_ERROR,tagEntityTypeEnum.getTypeDesc()));
        }

        // [5, 5, 0, 9, -1] becomes [5, 9], so duplicates and invalid ids do not count toward the
        // five-tag limit.
        List<Long> tagIdList = bind.getTagIds().stream().filter(x -> x > 0).distinct().collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(bind.getTagIds())) {
            if (tagIdList.size() > MAX_BIND_TAG_NUM) {
                throw new IllegalArgumentException(MessageFormat.format(ERROR, tagEntityTypeEnum.getTypeDesc()));
            }

            // 判断标签id 是否存在
            List<TagModel.Response.QueryResult> list = tagDao.queryTagByIds(tagIdList);
            // Each distinct id must match a row; if one of three ids is missing, the DAO returns
            // two results, which is fewer than three, and the method throws.
            if(CollectionUtils.isEmpty(list) || list.size() < tagIdList.size()){
                throw new IllegalArgumentException("不能绑定不存在的标签列表");
            }

            // Passes the requested id, not the looked-up entityId.
            bindTagIds(tagIdList, bind.getId(), tagEntityTypeEnum);
        }

    }

    /**
     * Deletes every existing relation for the entity and type before saving the new list, so the
     * result replaces rather than adds. Inside bindTagRel's transaction, a failed save also rolls
     * back the delete.
     */
    private void bindTagIds(List<Long> tagIds,Long entityId, TagEntityTypeEnum entityType) {

        tagRelDao.deleteRelByEntity(entityId,entityType.getType());

        List<TagRel> rels = tagIds.stream().map(tagId -> {
            TagRel tagRel = buildRel(tagId,entityId,entityType);
            return tagRel;
        }).collect(Collectors.toList());

        tagRelDao.saveAllAndFlush(rels);

    }

    private TagRel buildRel(Long tagId, Long entityId, TagEntityTypeEnum entityType) {
        TagRel tagRel = new TagRel();
        tagRel.setTagId(tagId);
        tagRel.setEntityId(entityId);
        tagRel.setEntityType(entityType.getType());
        return tagRel;
    }

    private Tag buildTag(String name, String code, String desc) {
        Tag tag = new Tag();
        tag.setTagCode(StringUtils.isEmpty(code) ? "" : code);
        tag.setTagDesc(StringUtils.isEmpty(desc) ? "" : desc);
        tag.setTagName(name);
        return tag;
    }

    /**
     * An empty id collection or a null type gives an empty immutable map. Entities with no tags
     * are absent from the result instead of being mapped to an empty list.
     */
    public Map<Long,List<Tag>> queryTagsByEntity(Collection<Long> entityIds, TagEntityTypeEnum tagEntityTypeEnum) {
        if(CollectionUtils.isEmpty(entityIds) || Objects.isNull(tagEntityTypeEnum)) {
            return Collections.emptyMap();
        }
        List<TagEntityBo> tagTenantBos = tagDao.findByEntityId(entityIds,tagEntityTypeEnum.getType());

        Map<Long, List<Tag>> collect = tagTenantBos.stream().collect(Collectors.groupingBy(TagEntityBo::getEntityId, Collectors.mapping(this::buildTagFromBo, Collectors.toList())));
        return collect;
    }


    private Tag buildTagFromBo(TagEntityBo bo){
        Tag tag = new Tag();
        // Copies properties with matching names from the query row into a new, unsaved Tag.
        BeanUtils.copyProperties(bo, tag);
        return tag;
    }

    /**
     * Takes relation-row ids, not tag or entity ids, and returns the DAO's Integer result.
     */
    public Integer unbindTag(List<Long> bindId) {
        return tagRelDao.deleteRelByIds(bindId);
    }
}
