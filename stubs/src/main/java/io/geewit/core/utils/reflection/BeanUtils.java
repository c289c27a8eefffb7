/*
 * Stand-in for io.geewit's BeanUtils (outside code that no registry serves): property copy and
 * describe, as the project calls them, on Spring's bean support.
 */
package io.geewit.core.utils.reflection;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Copies every readable, non-null property of source onto the writable property of the same
     * name and a fitting type of target, except the named properties. Null source values are not
     * copied: the callers null out the fields that must keep the target's value.
     */
    public static void copyProperties(Object source, Object target, String... ignoreProperties) {
        if (source == null || target == null) {
            return;
        }
        List<String> ignored = ignoreProperties == null ? new ArrayList<>() : Arrays.asList(ignoreProperties);
        BeanWrapper from = PropertyAccessorFactory.forBeanPropertyAccess(source);
        for (PropertyDescriptor targetDescriptor : org.springframework.beans.BeanUtils.getPropertyDescriptors(target.getClass())) {
            Method writeMethod = targetDescriptor.getWriteMethod();
            String name = targetDescriptor.getName();
            if (writeMethod == null || ignored.contains(name) || !from.isReadableProperty(name)) {
                continue;
            }
            PropertyDescriptor sourceDescriptor = from.getPropertyDescriptor(name);
            Method readMethod = sourceDescriptor.getReadMethod();
            if (readMethod == null || !ClassUtils.isAssignable(writeMethod.getParameterTypes()[0], readMethod.getReturnType())) {
                continue;
            }
            Object value = from.getPropertyValue(name);
            if (value == null) {
                continue;
            }
            try {
                ReflectionUtils.makeAccessible(writeMethod);
                writeMethod.invoke(target, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not copy property '" + name + "'", e);
            }
        }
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
