/*
 * Stand-in for io.geewit's BeanUtils (outside code that no registry serves): property copy and
 * describe, as the project calls them, on Spring's bean support.
 */
package io.geewit.core.utils.reflection;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Copies every readable property of source onto the writable property of the same name of
     * target, null values included, except the named properties.
     */
    public static void copyProperties(Object source, Object target, String... ignoreProperties) {
        org.springframework.beans.BeanUtils.copyProperties(source, target, ignoreProperties == null ? new String[0] : ignoreProperties);
    }

    /**
     * Same as {@link #copyProperties(Object, Object, String...)} with two lists of excluded
     * properties (either may be null).
     */
    public static void copyProperties(Object source, Object target, String[] ignoreProperties, String... moreIgnoreProperties) {
        List<String> ignored = new ArrayList<>();
        if (ignoreProperties != null) {
            ignored.addAll(Arrays.asList(ignoreProperties));
        }
        if (moreIgnoreProperties != null) {
            ignored.addAll(Arrays.asList(moreIgnoreProperties));
        }
        copyProperties(source, target, ignored.toArray(new String[0]));
    }

    /**
     * The readable properties of bean (except "class") by name, in declaration order.
     */
    public static Map<String, Object> describe(Object bean) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (bean == null) {
            return result;
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
            String name = descriptor.getName();
            if ("class".equals(name) || descriptor.getReadMethod() == null) {
                continue;
            }
            result.put(name, wrapper.getPropertyValue(name));
        }
        return result;
    }
}
