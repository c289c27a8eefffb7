/*
 * Defines the contract shared by every security strategy here: a name, a description, an enabled
 * flag, a validation function and parseDetail. The self-referencing type parameter lets
 * parseDetail return the concrete strategy type instead of plain Strategy. The nested
 * DefaultStrategy enum lists built-in integer-valued settings, each with its allowed values and a
 * check against them.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.enums.BaseEnum;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kotlin.jvm.functions.Function2;

import org.apache.commons.lang3.StringUtils;

public interface Strategy<S extends Strategy<S>> {

    /**
     * 策略安全的唯一标识
     */
    @JsonIgnore
    String getName();

    /**
     * 策略描述信息
     */
    String getDescription();

    /**
     * 是否启用此策略
     *
     */
    default boolean isEnabled() {
        // An implementation that does not override this is always treated as enabled, whatever its
        // setEnabled stores.
        return true;
    }

    /**
     * 可以把当前值设置给当前策略
     *
     * @param enabled 是否启用
     */
    void setEnabled(boolean enabled);

    /**
     * 策略校验函数
     *
     * @return 空串表示可以校验成功
     */
    default Function<String, String> checkFunction() {
        // StringUtils.isEmpty treats only null and "" as empty, so a blank string such as " "
        // passes and gets "".
        return (policy) -> {
            if (StringUtils.isEmpty(policy)) {
                return "参数不能为空";
            }

            return "";
        };
    }


    /**
     * 将当前策略解析成为更具体的实现类内容
     */
    S parseDetail();

    /**
     * 已有的默认内置策略
     *
     */
    enum DefaultStrategy implements BaseEnum<String> {
        /**
         * 创建公司是否需要审核
         */
        COMPANY_AUDIT("createCompanyAudit", "创建公司是否需要审核", Arrays.asList(0, 1), (strategy, data) -> strategy.standardValues.contains(data)),

        /**
         * 是否开启分级功能
         */
        TENANT_GRADING("tenantGradingMgrEnabled", "是否开启分级功能", Arrays.asList(0, 1), (strategy, data) -> strategy.standardValues.contains(data)),
        ;
        /**
         * 在用户安全策略中的code
         */
        private String strategyCode;
        /**
         * 安全策略描述
         */
        private String strategyDesc;
        /**
         * 标准有效的取值
         */
        private List<Integer> standardValues;

        /**
         * A Kotlin two-argument function that receives the enum constant and a value. For both
         * constants it returns whether the value is in standardValues: TENANT_GRADING with 1 gives
         * true, and with 2 gives false.
         */
        private Function2<DefaultStrategy, Integer, Boolean> function;

        DefaultStrategy(String strategyCode, String strategyDesc, List<Integer> standardValues, Function2<DefaultStrategy, Integer, Boolean> function) {
            this.strategyCode = strategyCode;
            this.strategyDesc = strategyDesc;
            this.standardValues = standardValues;
            this.function = function;
        }

        @Override
        public String getValue() {
            // Exposes strategyCode as the BaseEnum value, so getValue() and getStrategyCode()
            // always return the same string.
            return strategyCode;
        }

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
