/*
 * Pairs the service packages of one import with their resource sets, alongside a skipReason flag
 * that defaults to true. The getters and setters only read and assign fields; lists are kept as
 * passed.
 */
package com.calnelor.utils.excel;

import com.calnelor.domain.resource.ResourcesetExtendDto;
import com.calnelor.domain.resource.ServicePackageExtendDto;

import java.util.List;

public class ServicePackageWrapper {

	private List<ServicePackageExtendDto> servicePackages;
	private List<ResourcesetExtendDto> resourcesets;
	/**
	 * Stays true unless a caller sets it false.
	 */
	private boolean skipReason = true;
	
	public List<ServicePackageExtendDto> getServicePackages() {
		return servicePackages;
	}
	public void setServicePackages(List<ServicePackageExtendDto> servicePackages) {
		this.servicePackages = servicePackages;
	}
	public List<ResourcesetExtendDto> getResourcesets() {
		return resourcesets;
	}
	public void setResourcesets(List<ResourcesetExtendDto> resourcesets) {
		this.resourcesets = resourcesets;
	}
	public boolean isSkipReason() {
		return skipReason;
	}
	public void setSkipReason(boolean skipReason) {
		this.skipReason = skipReason;
	}
	
	

	
}
