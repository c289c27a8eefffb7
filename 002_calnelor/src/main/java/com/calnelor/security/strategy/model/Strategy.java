/*
 * Defines what each login-related strategy model provides: a name and description, an enabled
 * switch, a check of the raw policy text before parsing, and parseDetail, which turns the
 * deserialized object into its ready-to-use form. The implementations shown return their class
 * simple name from getName. This matches how StrategyService finds stored policies. The nested
 * DefaultStrategy enum pairs platform setting codes with their allowed integer values and a
 * validator for them.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.enums.BaseEnum;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kotlin.jvm.functions.Function2;

import org.apache.commons.lang3.StringUtils;

public interface Strategy<S extends Strategy> {

    @JsonIgnore
    String getName();

    String getDescription();

    /**
     * Classes with a Lombok-generated getter for a boolean enabled field replace this constant
     * true with the field's value.
     */
    default boolean isEnabled() {
        return true;
    }

    void setEnabled(boolean enabled);
    /**
     * 策略JSON转化为Object前的信息检查
     * @return 如果策略存在信息错误，则返回错误原因
     */
    default Function<String, String> checkFunction() {
        // A non-empty policy yields an empty string, which means it passed. Null or "" yields the
        // error message.
        return (policy -> StringUtils.isEmpty(policy) ? "参数不能为空" : "");
    }

    /**
     * 策略信息解析，将策略的原始信息解析成策略对象中的数据，便于程序直接使用
     * @return 无异常时返回处理后的策略，
     * @throws Exception 策略存在错误，抛出异常
     */
    S parseDetail();

    enum DefaultStrategy implements BaseEnum<String> {
        /**
         * Each constant validates by membership in its own standardValues. For example, invoking
         * COMPANY_AUDIT's function with 1 gives true, and with 2 gives false.
         */
        COMPANY_AUDIT("createCompanyAudit",
            "创建公司是否需要审核",
            Arrays.asList(0, 1), (defaultStrategy, x) -> defaultStrategy.standardValues.contains(x)),
        TENANT_GRADING("tenantGradingMgrEnabled",
                "是否开启分级功能",
                Arrays.asList(0, 1), (defaultStrategy, x) -> defaultStrategy.standardValues.contains(x)),

        ;


        DefaultStrategy(String strategyCode, String strategyDesc, List<Integer> standardValues, Function2<DefaultStrategy, Integer, Boolean> function) {
            this.strategyCode = strategyCode;
            this.strategyDesc = strategyDesc;
            this.standardValues = standardValues;
            this.function = function;
        }

        @Override
        public String getValue() {
            return strategyCode;
        }

        /**
         * 键
         */
        private String strategyCode;

        /**
         * 描述
         */
        private String strategyDesc;

        /**
         * 标准设置
         */
        private List<Integer> standardValues;

        /**
         * 自定义校验是否符合标准
         */
        private Function2<DefaultStrategy, Integer, Boolean> function;

        public String getStrategyCode() {
            return strategyCode;
        }

        public String getStrategyDesc() {
            return strategyDesc;
        }

        public List<Integer> getStandardValues() {
            return standardValues;
        }

        public Function2<DefaultStrategy, Integer, Boolean> getFunction() {
            return function;
        }


    }
}
