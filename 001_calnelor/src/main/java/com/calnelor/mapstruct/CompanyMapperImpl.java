/*
 * The MapStruct implementation of CompanyMapper. copy builds a new Company from a source, and
 * updateCompany overwrites an existing target in place. Both transfer plain and object-valued
 * properties one setter at a time, so nested objects and collection elements are shared rather
 * than deep-copied. Collections are handled differently: copy always wraps them in new ArrayList
 * or LinkedHashSet instances, while updateCompany refills the target's existing collection when it
 * has one. Properties on a method's ignore list are never set by it, so they stay at the defaults
 * in copy and unchanged in updateCompany.
 */
package com.calnelor.mapstruct;

import com.calnelor.domain.company.CompanyExtensionDto;
import com.calnelor.domain.company.Relation;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tag;
import com.calnelor.entity.TagRel;
import com.calnelor.entity.Tenant;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CompanyMapperImpl implements CompanyMapper {

    @Override
    public Company copy(Company source) {
        // A null source yields null, not an empty Company.
        if ( source == null ) {
            return null;
        }

        Company company = new Company();

        // Every value is copied as-is, including nulls, so the new Company mirrors the source
        // field for field.
        company.setCompanyId( source.getCompanyId() );
        company.setCompanyCode( source.getCompanyCode() );
        company.setCompanyName( source.getCompanyName() );
        company.setTaxNum( source.getTaxNum() );
        company.setLocationArea( source.getLocationArea() );
        company.setLocationCity( source.getLocationCity() );
        company.setLocationAddr( source.getLocationAddr() );
        company.setCompanyPhone( source.getCompanyPhone() );
        company.setBusinessStartTime( source.getBusinessStartTime() );
        company.setBusinessEndTime( source.getBusinessEndTime() );
        company.setBusinessTimeLong( source.getBusinessTimeLong() );
        company.setBusinessScope( source.getBusinessScope() );
        company.setCompanyLogo( source.getCompanyLogo() );
        company.setBusinessLicense( source.getBusinessLicense() );
        company.setPlatManagerStatus( source.getPlatManagerStatus() );
        company.setManagerLocation( source.getManagerLocation() );
        company.setManagerName( source.getManagerName() );
        company.setManagerCardType( source.getManagerCardType() );
        company.setManagerIdCard( source.getManagerIdCard() );
        company.setManagerPhone( source.getManagerPhone() );
        company.setManagerIdCardStartTime( source.getManagerIdCardStartTime() );
        company.setManagerIdCardEndTime( source.getManagerIdCardEndTime() );
        company.setManagerIdCardTimeLong( source.getManagerIdCardTimeLong() );
        company.setManagerIdCardFrontPhoto( source.getManagerIdCardFrontPhoto() );
        company.setManagerIdCardBackPhoto( source.getManagerIdCardBackPhoto() );
        company.setBankName( source.getBankName() );
        company.setBankBranchName( source.getBankBranchName() );
        company.setBankNo( source.getBankNo() );
        company.setBankArea( source.getBankArea() );
        company.setBankCity( source.getBankCity() );
        company.setOperateReason( source.getOperateReason() );
        company.setTraditionAuthenFlag( source.getTraditionAuthenFlag() );
        company.setInspectionServiceFlag( source.getInspectionServiceFlag() );
        company.setSpeedInspectionChannelFlag( source.getSpeedInspectionChannelFlag() );
        company.setStatus( source.getStatus() );
        company.setCquota( source.getCquota() );
        company.setSquota( source.getSquota() );
        company.setCeQuota( source.getCeQuota() );
        company.setJuQuota( source.getJuQuota() );
        company.setSeQuota( source.getSeQuota() );
        company.setVehicleLimit( source.getVehicleLimit() );
        company.setRegistLocationArea( source.getRegistLocationArea() );
        company.setRegistLocationCity( source.getRegistLocationCity() );
        company.setRegistLocationAddr( source.getRegistLocationAddr() );
        company.setTaxpayerQualificationType( source.getTaxpayerQualificationType() );
        company.setTaxpayerQualification( source.getTaxpayerQualification() );
        company.setProxyManagerName( source.getProxyManagerName() );
        company.setProxyManagerCardType( source.getProxyManagerCardType() );
        company.setProxyManagerIdCard( source.getProxyManagerIdCard() );
        company.setProxyManagerPhone( source.getProxyManagerPhone() );
        company.setProxyManagerIdCardStartTime( source.getProxyManagerIdCardStartTime() );
        company.setProxyManagerIdCardEndTime( source.getProxyManagerIdCardEndTime() );
        company.setProxyManagerIdCardTimeLong( source.getProxyManagerIdCardTimeLong() );
        company.setProxyManagerIdCardFrontPhoto( source.getProxyManagerIdCardFrontPhoto() );
        company.setProxyManagerIdCardBackPhoto( source.getProxyManagerIdCardBackPhoto() );
        company.setIdentificationType( source.getIdentificationType() );
        company.setCreateTime( source.getCreateTime() );
        company.setCreaterId( source.getCreaterId() );
        company.setCreaterName( source.getCreaterName() );
        company.setUpdaterId( source.getUpdaterId() );
        company.setUpdaterName( source.getUpdaterName() );
        company.setUpdateTime( source.getUpdateTime() );
        company.setEffectiveDate( source.getEffectiveDate() );
        company.setEffective( source.getEffective() );
        // Each collection gets a fresh container, so later adds or removes on the copy leave the
        // source's collection intact. A null source collection leaves the copy's field at its
        // default.
        List<CompanyExtensionDto> list = source.getExtensions();
        if ( list != null ) {
            company.setExtensions( new ArrayList<CompanyExtensionDto>( list ) );
        }
        // A LinkedHashSet keeps the source's iteration order for relations, so relations [r1, r2]
        // come out in that same order.
        Set<Relation<OrgStruct>> set = source.getRelations();
        if ( set != null ) {
            company.setRelations( new LinkedHashSet<Relation<OrgStruct>>( set ) );
        }
        company.setTenantId( source.getTenantId() );
        company.setTenantName( source.getTenantName() );
        company.setTenantCode( source.getTenantCode() );
        company.setHostTenantId( source.getHostTenantId() );
        company.setHostTenantName( source.getHostTenantName() );
        company.setHostTenantCode( source.getHostTenantCode() );
        // hostOrgs is copied into a new list, but the OrgStruct elements are shared with the
        // source.
        List<OrgStruct> list1 = source.getHostOrgs();
        if ( list1 != null ) {
            company.setHostOrgs( new ArrayList<OrgStruct>( list1 ) );
        }
        // hostTenant is passed by reference, so changing the tenant through the copy also changes
        // it as seen from the source.
        company.setHostTenant( source.getHostTenant() );
        // relatedTenants has no setter call. Elements are added to the set that the new Company
        // already exposes, and only when that getter returns non-null. If the getter returns null,
        // no related tenants reach the copy.
        if ( company.getRelatedTenants() != null ) {
            Set<Tenant> set1 = source.getRelatedTenants();
            if ( set1 != null ) {
                company.getRelatedTenants().addAll( set1 );
            }
        }

        return company;
    }

    @Override
    public void updateCompany(Company source, Company target) {
        if ( source == null ) {
            return;
        }

        // Plain fields are overwritten unconditionally, nulls included. For example, with source
        // companyName null and target companyName "A", the target ends with null; this is a full
        // overwrite, not a patch that skips missing values.
        target.setCompanyId( source.getCompanyId() );
        target.setCompanyCode( source.getCompanyCode() );
        target.setCompanyName( source.getCompanyName() );
        target.setTaxNum( source.getTaxNum() );
        target.setLocationArea( source.getLocationArea() );
        target.setLocationCity( source.getLocationCity() );
        target.setLocationAddr( source.getLocationAddr() );
        target.setCompanyPhone( source.getCompanyPhone() );
        target.setBusinessStartTime( source.getBusinessStartTime() );
        target.setBusinessEndTime( source.getBusinessEndTime() );
        target.setBusinessTimeLong( source.getBusinessTimeLong() );
        target.setBusinessScope( source.getBusinessScope() );
        target.setCompanyLogo( source.getCompanyLogo() );
        target.setBusinessLicense( source.getBusinessLicense() );
        target.setPlatManagerStatus( source.getPlatManagerStatus() );
        target.setManagerLocation( source.getManagerLocation() );
        target.setManagerName( source.getManagerName() );
        target.setManagerCardType( source.getManagerCardType() );
        target.setManagerIdCard( source.getManagerIdCard() );
        target.setManagerPhone( source.getManagerPhone() );
        target.setManagerIdCardStartTime( source.getManagerIdCardStartTime() );
        target.setManagerIdCardEndTime( source.getManagerIdCardEndTime() );
        target.setManagerIdCardTimeLong( source.getManagerIdCardTimeLong() );
        target.setManagerIdCardFrontPhoto( source.getManagerIdCardFrontPhoto() );
        target.setManagerIdCardBackPhoto( source.getManagerIdCardBackPhoto() );
        target.setBankName( source.getBankName() );
        target.setBankBranchName( source.getBankBranchName() );
        target.setBankNo( source.getBankNo() );
        target.setBankArea( source.getBankArea() );
        target.setBankCity( source.getBankCity() );
        target.setOperateReason( source.getOperateReason() );
        target.setTraditionAuthenFlag( source.getTraditionAuthenFlag() );
        target.setInspectionServiceFlag( source.getInspectionServiceFlag() );
        target.setSpeedInspectionChannelFlag( source.getSpeedInspectionChannelFlag() );
        target.setStatus( source.getStatus() );
        target.setCquota( source.getCquota() );
        target.setSquota( source.getSquota() );
        target.setCeQuota( source.getCeQuota() );
        target.setJuQuota( source.getJuQuota() );
        target.setSeQuota( source.getSeQuota() );
        target.setVehicleLimit( source.getVehicleLimit() );
        target.setRegistLocationArea( source.getRegistLocationArea() );
        target.setRegistLocationCity( source.getRegistLocationCity() );
        target.setRegistLocationAddr( source.getRegistLocationAddr() );
        target.setTaxpayerQualificationType( source.getTaxpayerQualificationType() );
        target.setTaxpayerQualification( source.getTaxpayerQualification() );
        target.setProxyManagerName( source.getProxyManagerName() );
        target.setProxyManagerCardType( source.getProxyManagerCardType() );
        target.setProxyManagerIdCard( source.getProxyManagerIdCard() );
        target.setProxyManagerPhone( source.getProxyManagerPhone() );
        target.setProxyManagerIdCardStartTime( source.getProxyManagerIdCardStartTime() );
        target.setProxyManagerIdCardEndTime( source.getProxyManagerIdCardEndTime() );
        target.setProxyManagerIdCardTimeLong( source.getProxyManagerIdCardTimeLong() );
        target.setProxyManagerIdCardFrontPhoto( source.getProxyManagerIdCardFrontPhoto() );
        target.setProxyManagerIdCardBackPhoto( source.getProxyManagerIdCardBackPhoto() );
        target.setIdentificationType( source.getIdentificationType() );
        target.setCreateTime( source.getCreateTime() );
        target.setCreaterId( source.getCreaterId() );
        target.setCreaterName( source.getCreaterName() );
        target.setUpdaterId( source.getUpdaterId() );
        target.setUpdaterName( source.getUpdaterName() );
        target.setUpdateTime( source.getUpdateTime() );
        target.setEffectiveDate( source.getEffectiveDate() );
        target.setEffective( source.getEffective() );
        // All collection fields except relatedTenants follow one rule. If the target already holds
        // a collection and the source's is non-null, the target's own instance is cleared and
        // refilled, so anyone holding that reference sees the new contents. If the source's is
        // null, the target's field is set to null. If the target had none, a new copy of the
        // source's is created. Example: target extensions [a, b] and source [c] give the same list
        // object now holding [c].
        if ( target.getExtensions() != null ) {
            List<CompanyExtensionDto> list = source.getExtensions();
            if ( list != null ) {
                target.getExtensions().clear();
                target.getExtensions().addAll( list );
            }
            else {
                target.setExtensions( null );
            }
        }
        else {
            List<CompanyExtensionDto> list = source.getExtensions();
            if ( list != null ) {
                target.setExtensions( new ArrayList<CompanyExtensionDto>( list ) );
            }
        }
        // Same rule for relations. When the target has no set yet, a new LinkedHashSet is created,
        // preserving the source order.
        if ( target.getRelations() != null ) {
            Set<Relation<OrgStruct>> set = source.getRelations();
            if ( set != null ) {
                target.getRelations().clear();
                target.getRelations().addAll( set );
            }
            else {
                target.setRelations( null );
            }
        }
        else {
            Set<Relation<OrgStruct>> set = source.getRelations();
            if ( set != null ) {
                target.setRelations( new LinkedHashSet<Relation<OrgStruct>>( set ) );
            }
        }
        // Only the host tenant's id, name and code are copied. The hostTenant object itself is on
        // the ignore list, so the target keeps its previous hostTenant alongside these updated
        // values.
        target.setTenantId( source.getTenantId() );
        target.setTenantName( source.getTenantName() );
        target.setTenantCode( source.getTenantCode() );
        target.setHostTenantId( source.getHostTenantId() );
        target.setHostTenantName( source.getHostTenantName() );
        target.setHostTenantCode( source.getHostTenantCode() );
        // hostOrgs follows the clear-and-refill or null-out rule. Refilling in place keeps the
        // target's list instance, and with it any references other code holds to it.
        if ( target.getHostOrgs() != null ) {
            List<OrgStruct> list1 = source.getHostOrgs();
            if ( list1 != null ) {
                target.getHostOrgs().clear();
                target.getHostOrgs().addAll( list1 );
            }
            else {
                target.setHostOrgs( null );
            }
        }
        else {
            List<OrgStruct> list1 = source.getHostOrgs();
            if ( list1 != null ) {
                target.setHostOrgs( new ArrayList<OrgStruct>( list1 ) );
            }
        }
        // tagRels, tags and tenants below are transferred here even though copy skips them. Each
        // uses the same rule, so a null source list nulls the target's list.
        if ( target.getTagRels() != null ) {
            List<TagRel> list2 = source.getTagRels();
            if ( list2 != null ) {
                target.getTagRels().clear();
                target.getTagRels().addAll( list2 );
            }
            else {
                target.setTagRels( null );
            }
        }
        else {
            List<TagRel> list2 = source.getTagRels();
            if ( list2 != null ) {
                target.setTagRels( new ArrayList<TagRel>( list2 ) );
            }
        }
        // A source tags value of null sets the target's tags to null rather than leaving an empty
        // list.
        if ( target.getTags() != null ) {
            List<Tag> list3 = source.getTags();
            if ( list3 != null ) {
                target.getTags().clear();
                target.getTags().addAll( list3 );
            }
            else {
                target.setTags( null );
            }
        }
        else {
            List<Tag> list3 = source.getTags();
            if ( list3 != null ) {
                target.setTags( new ArrayList<Tag>( list3 ) );
            }
        }
        // Same handling for tenants: the list is refilled in place when one exists, set to null
        // when the source has none, or created as a new ArrayList otherwise.
        if ( target.getTenants() != null ) {
            List<Tenant> list4 = source.getTenants();
            if ( list4 != null ) {
                target.getTenants().clear();
                target.getTenants().addAll( list4 );
            }
            else {
                target.setTenants( null );
            }
        }
        else {
            List<Tenant> list4 = source.getTenants();
            if ( list4 != null ) {
                target.setTenants( new ArrayList<Tenant>( list4 ) );
            }
        }
        // relatedTenants breaks the pattern. It is never nulled or replaced, and the target's set
        // is cleared before the source check. Example: target {t1} with a null source ends as an
        // empty set, not null. If the target's set is null, nothing is copied at all.
        if ( target.getRelatedTenants() != null ) {
            target.getRelatedTenants().clear();
            Set<Tenant> set1 = source.getRelatedTenants();
            if ( set1 != null ) {
                target.getRelatedTenants().addAll( set1 );
            }
        }
    }
}
