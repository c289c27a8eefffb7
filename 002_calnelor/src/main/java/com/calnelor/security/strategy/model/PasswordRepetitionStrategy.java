/*
 * Holds how many recently used passwords to keep for reuse checks (repetition) and an enabled
 * flag, and supplies the fixed message for a repeated password. Neither field has an initializer,
 * so repetition starts null and enabled starts false until they are set or read from JSON.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 最近使用过的密码安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PasswordRepetitionStrategy implements Strategy<PasswordRepetitionStrategy>,
                                                Comparable<PasswordRepetitionStrategy> {

    //默认最近使用过的密码保存条数
    public final static int DEFAULT_REPETITION = 5;

    /**
     * 防止密码重复的策略存储条数
     */
    @ApiModelProperty(value = "最近使用过的密码保存条数", example = "5")
    private Integer repetition;

    /**
     * 策略是否有效
     */
    private boolean enabled;

    /**
     *
     * @return 策略名称
     */
    @Override
    public String getName() {
        return PasswordRepetitionStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "最近使用过的密码安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public PasswordRepetitionStrategy parseDetail() {
        return this;
    }

    /**
     * 此密码和最近使用过的密码重复
     * @return 提示消息
     */
    public String getMessage() {
        return "此密码和最近使用过的密码重复";
    }

    /**
     * 根据repetition 排序
     * @param that 对象
     * @return -1/0/1
     */
    @Override
    public int compareTo(@NotNull PasswordRepetitionStrategy that) {
        // Here this comes first, which gives ascending order: repetition 3 against 5 yields
        // Integer.compare(3, 5) = -1, so the smaller count sorts first; a null repetition counts
        // as 5.
        return Integer.compare(
            ObjectUtils.defaultIfNull(repetition, DEFAULT_REPETITION),
            ObjectUtils.defaultIfNull(that.repetition, DEFAULT_REPETITION)

        );
    }
}
