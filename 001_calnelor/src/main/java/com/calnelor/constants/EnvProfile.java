/*
 * Spring component that records at startup whether the "crc" profile is active and stores it in a
 * static flag others can read.
 */
package com.calnelor.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

@Component
public class EnvProfile {

	private static final Logger log = LoggerFactory.getLogger(EnvProfile.class);

	/**
	 * Stays false until Spring constructs this bean, so reads made before that see false.
	 */
	public static boolean isCrcProfile;

	public EnvProfile(Environment environment) {
		EnvProfile.isCrcProfile = environment.acceptsProfiles(Profiles.of(EnvConstants.CRC));
		log.info("isCrcProfile = {}", EnvProfile.isCrcProfile);
	}
}
