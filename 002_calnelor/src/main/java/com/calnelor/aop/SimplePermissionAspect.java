/*
 * Spring AOP aspect that runs before methods annotated with OrgAdmin or Current and throws
 * InvalidDataException to stop the call when a check fails. For OrgAdmin methods it finds the
 * first parameter named orgId or orgStructId, reads that argument as a Long, and asks OrgService
 * whether the current user, identified by tenant id and user id from UserInfoHolder, may manage
 * that organization. For Current methods it only requires that a user context exists. Both checks
 * read from UserInfoHolder, so that context must be set before the advised call runs.
 */
package com.calnelor.aop;

import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * 简易权限处理器
 *
 */
@Aspect
@Component
public class SimplePermissionAspect {

    private final OrgService orgService;

    private static final String ORG_ID = "orgId";

    private static final String ORG_STRUCT_ID = "orgStructId";

    public SimplePermissionAspect(OrgService orgService) {
        this.orgService = orgService;
    }

    @Pointcut("@annotation(com.calnelor.annotation.OrgAdmin)")
    public void beforePointCut() {}

    @Pointcut("@annotation(com.calnelor.annotation.Current)")
    public void beforeCurrent() {}

    /**
     * 组织机构的管理者权限
     */
    @Before("beforePointCut()")
    public void checkOrgAdmin(JoinPoint jp) {
        Object[] args = jp.getArgs();
        MethodSignature methodSignature = (MethodSignature) jp.getSignature();
        // If parameter names are not available, this returns null and the OrgAdmin check does
        // nothing.
        String[] paramsNames = methodSignature.getParameterNames();
        if (paramsNames != null) {
            // The name that appears first in parameter order wins: for parameters (orgStructId,
            // orgId), orgStructId is the one checked.
            String param = Stream.of(paramsNames).filter((name) -> name.equals(ORG_ID) || name.equals(ORG_STRUCT_ID))
                    .findFirst().orElse(null);
            // A method with neither parameter name passes without any user or permission check.
            if (param != null) { //检测到上述参数进行权限验证
                IAuthorizedUser user = UserInfoHolder.currentUser();
                if (user == null) {
                    throw new InvalidDataException("没有合法用户上下文");
                }
                // The index of the name is also the position of its value in args.
                int index = ArrayUtils.indexOf(paramsNames, param);
                if (index != -1) {
                    // The argument must be a Long or null, or the cast throws ClassCastException.
                    Long orgId = (Long) args[index];
                    boolean hasPermission = orgService.checkUserOrgPermission(orgId, user.getTenantId(), user.getId());
                    if (!hasPermission) {
                        throw new InvalidDataException("当前用户不是管理员，禁止操作");
                    }
                }
            }
        }
    }

    /**
     * 用户权限
     */
    @Before("beforeCurrent()")
    public void checkCurrent(JoinPoint jp) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if (authorizedUser == null) {
            throw new InvalidDataException("没有合法用户上下文");
        }
    }
}
