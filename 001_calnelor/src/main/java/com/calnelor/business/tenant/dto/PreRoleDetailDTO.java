/*
 * Carries one role together with the service packages attached to it, each package paired with its
 * list of resource sets; the outer class and the nested ServicePackageInfo are plain holders whose
 * setters and constructor store the given references as they are.
 */
package com.calnelor.business.tenant.dto;

import com.calnelor.domain.resource.ServicePackageDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.entity.Resourceset;

import java.util.List;

public class PreRoleDetailDTO {

  private RoleDto roleInfo;

  /**
   * Null until setServicePackageInfo is called; the setter keeps the caller's list itself rather
   * than a copy, so later changes to that list show up here.
   */
  private List<ServicePackageInfo> servicePackageInfo;

  public void setRoleInfo(RoleDto roleInfo) {
    this.roleInfo = roleInfo;
  }

  public void setServicePackageInfo(
      List<ServicePackageInfo> servicePackageInfo) {
    this.servicePackageInfo = servicePackageInfo;
  }

  public RoleDto getRoleInfo() {
    return roleInfo;
  }

  public List<ServicePackageInfo> getServicePackageInfo() {
    return servicePackageInfo;
  }

  public static class ServicePackageInfo {

    /**
     * Being the only constructor, it removes the implicit no-argument one, so any code creating
     * this type must supply both the package and its resource sets.
     */
    public ServicePackageInfo(ServicePackageDto servicePackageDto,
        List<Resourceset> resourcesets) {
      this.servicePackageDto = servicePackageDto;
      this.resourcesets = resourcesets;
    }

    private ServicePackageDto servicePackageDto;

    private List<Resourceset> resourcesets;


    public void setServicePackageDto(ServicePackageDto servicePackageDto) {
      this.servicePackageDto = servicePackageDto;
    }

    public void setResourcesets(List<Resourceset> resourcesets) {
      this.resourcesets = resourcesets;
    }

    public ServicePackageDto getServicePackageDto() {
      return servicePackageDto;
    }

    public List<Resourceset> getResourcesets() {
      return resourcesets;
    }


  }

}
