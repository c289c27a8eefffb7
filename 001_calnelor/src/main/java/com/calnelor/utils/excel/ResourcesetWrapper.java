/*
 * Holds the resource sets and resources read together for one import, plus a skipReason flag that
 * starts as true. Setters store the given lists as passed, with no copying or validation.
 */
package com.calnelor.utils.excel;

import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ResourcesetExtendDto;

import java.util.List;

public class ResourcesetWrapper {	
	private List<ResourcesetExtendDto> resourcesets;
	private List<ResourceExtendDto> resources;
	private boolean skipReason = true;
	
	public List<ResourcesetExtendDto> getResourcesets() {
		return resourcesets;
	}
	public void setResourcesets(List<ResourcesetExtendDto> resourcesets) {
		this.resourcesets = resourcesets;
	}
	public List<ResourceExtendDto> getResources() {
		return resources;
	}
	public void setResources(List<ResourceExtendDto> resources) {
		this.resources = resources;
	}
	public boolean isSkipReason() {
		return skipReason;
	}
	public void setSkipReason(boolean skipReason) {
		this.skipReason = skipReason;
	}
}
