/*
 * Holds one method's rate-limit settings, keyed by methodKey, and finds the entry for a key in a
 * configured list. When there is no entry, it falls back to 50 per second with a 3000 ms timeout.
 */
package com.calnelor.security.limit;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class MethodLimitConfig{
	String methodKey;
	Integer limitPerSecond;
	Long timeoutPerMS = 3000L;
	TimeUnit timeUnit = TimeUnit.MILLISECONDS;
	/**
	 * Returns the first entry whose methodKey equals key. A null list or no match yields a fresh
	 * default, so the result is never null. An entry with a null methodKey throws
	 * NullPointerException.
	 */
	public static MethodLimitConfig getMethodLimitCount(String key,List<MethodLimitConfig> methodLimitConfigList) {
		Optional<MethodLimitConfig> limitOptional = Optional.empty();
		if(null != methodLimitConfigList) {
			limitOptional = methodLimitConfigList.stream().filter(item->item.methodKey.equals(key)).findFirst();
		}
		if(!limitOptional.isPresent()) {
			limitOptional =  Optional.of(new MethodLimitConfig(key, 50, 3000L, TimeUnit.MILLISECONDS));
		}
		return limitOptional.orElse(null);
	}
	
	public MethodLimitConfig() {
	}
	
	public MethodLimitConfig(String methodKey, Integer limitPerSecond, Long timeoutPerMS, TimeUnit timeUnit) {
		super();
		this.methodKey = methodKey;
		this.limitPerSecond = limitPerSecond;
		this.timeoutPerMS = timeoutPerMS;
		this.timeUnit = timeUnit;
	}	
}
