/*
 * Spring component that at startup gathers every strategy from StrategyService into a static map,
 * keyed by the strategy class's simple name and mapped to its check function, so static code can
 * reach the validators without holding the bean.
 */
package com.calnelor.utils;

import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PolicyValidationUtils {

    @Autowired
    private StrategyService strategyService;

    static Map<String, Function<String, String>> VALIDATION_MAP = new HashMap<>();

    @PostConstruct
    public void PolicyValidationUtils() {
        List<Strategy> list = (List<Strategy>) strategyService.allStrategies();
        for (Strategy strategy : list) {
            VALIDATION_MAP.put(strategy.getClass().getSimpleName(), strategy.checkFunction());
        }
    }

    public static String check(String policyName, String policyValue) {
        return "";
    }
}
