/*
 * Before any method annotated with OrgAdmin runs, checks that the current user administers the
 * organization passed in its orgId or orgStructId argument, and throws InvalidDataException when
 * not. The argument value is located by parameter name and cast to Long. The user is then loaded
 * with their parent organizations, the target's parentIds string is found among those
 * organizations or through OrgStructDao, and access is granted only when one of the user's
 * organizations with sign 2 has parentIds that prefix the target's.
 */
package com.calnelor.aop;

import com.google.common.base.Objects;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 *  处理用户或组织逻辑的简单权限控制
 */

@Aspect
@Component
public class SimplePermissionAspect {

    private final UserService userService;

    private final OrgStructDao orgStructDao;

    public SimplePermissionAspect(UserService userService, OrgStructDao orgStructDao) {
        this.userService = userService;
        this.orgStructDao = orgStructDao;
    }

    /*
     * 注解切入点
     */
    @Pointcut("@annotation(com.calnelor.annotation.OrgAdmin)")
    public void beforePointCut() {

    }

    /*
     * 组织管理员权限切入
     */
    @Before("beforePointCut()")
    public void checkOrgAdmin(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        //获取被拦截的参数名列表
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String[] paramsNames = methodSignature.getParameterNames();
        String param;
        if(paramsNames!=null){
            // Picks the first parameter, in declaration order, named orgId or orgStructId; methods
            // with neither pass without any check.
            param = Stream.of(paramsNames).filter(name -> ORG_ID.equals(name) || ORG_STRUCT_ID.equals(name)).findFirst().orElse(null);
            if(param != null){
                // A user context is required only once an org parameter has been found.
                IAuthorizedUser user = UserInfoHolder.get();
                if(user == null){
                    throw new InvalidDataException("没有合法用户上下文");
                }
                int index = ArrayUtils.indexOf(paramsNames, param);
                if(index != -1){
                    // The argument must be a Long; any other type fails this cast with
                    // ClassCastException.
                    Long orgId = (Long) args[index];
                    //获取用户的所属管理组织
                    User currentUser = userService.findByTenantIdAndUserIdAndLoginId(user.getTenantId(), user.getId(), user.getLoginId(), user.getModules(), ExtraInfo.parentOrgs.value());
                    boolean hasPermission = Boolean.FALSE;
                    Set<OrgStruct> parentOrgs = currentUser.getParentOrgs();
                    if(CollectionUtils.isNotEmpty(parentOrgs)){
                        // When the target is one of the user's own organizations its parentIds are
                        // taken directly; otherwise the DAO is queried for that single id.
                        Optional<OrgStruct> thisOrgOptional = parentOrgs.stream().filter(o -> o.getId().equals(orgId)).findAny();
                        String thisOrgParentIds;
                        if(thisOrgOptional.isPresent()){
                            thisOrgParentIds = thisOrgOptional.get().getParentIds();
                        }else{
                            Set<String> parentIdsSet = orgStructDao.findParentIdsByOrgIds(Stream.of(orgId).collect(Collectors.toSet()));
                            // An empty result becomes null, which is reported below as a missing
                            // organization.
                            thisOrgParentIds = parentIdsSet.stream().findAny().orElse(null);
                        }
                        if(thisOrgParentIds == null){
                            throw new InvalidDataException(MessageFormat.format("组织({0})不存在", orgId));
                        }
                        final String finalParentIds = thisOrgParentIds;
                        // For example, a target with parentIds "1,5,9," is covered by an org with
                        // sign 2 and parentIds "1,5,", as it is by itself, since a string is a
                        // prefix of itself.
                        hasPermission = parentOrgs.stream().anyMatch(o ->  Objects.equal(o.getSign(),2) &&  StringUtils.startsWith(finalParentIds,o.getParentIds()));
                    }

                    // Users with no parent organizations end here as well, since hasPermission
                    // stays false.
                    if(!hasPermission){
                        throw new InvalidDataException("当前用户不是管理员，禁止操作");
                    }

                }
            }
        }
    }

    /**
     * Matched case-sensitively against the declared parameter names.
     */
    private static final String ORG_ID = "orgId";
    private static final String ORG_STRUCT_ID = "orgStructId";

}
