/*
 * Stand-in for the outside captcha service that the login page asks for a picture captcha once a
 * password has been wrong (the login then answers code 5 "请输入验证码"). It makes a random code,
 * keeps it in Redis under LOGIN_CAPTCHA_ + the code (upper case, as FailTimesPredicationStrategyFilter
 * looks it up and deletes it on use) for a few minutes, and answers the code as text instead of a
 * picture.
 */
package com.calnelor.captcha;

import com.calnelor.security.strategy.model.CaptchaStrategy;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

@RestController
public class LoginCaptchaController {

    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int LENGTH = 4;
    private static final long EXPIRE_MINUTES = 5;

    private final SecureRandom random = new SecureRandom();
    private final StringRedisTemplate redisTemplate;

    public LoginCaptchaController(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @AuthorizedDefinition(authentication = false, authorization = false)
    @GetMapping(value = "/api/security/captcha", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> captcha() {
        StringBuilder code = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            code.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        redisTemplate.opsForValue().set(CaptchaStrategy.CAPTCHA_PREFIX + code, code.toString(), EXPIRE_MINUTES, TimeUnit.MINUTES);
        return ResponseEntity.ok(code.toString());
    }
}
