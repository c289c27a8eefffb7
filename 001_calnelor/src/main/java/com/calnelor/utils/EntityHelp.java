/*
 * Reports which simple-valued bean properties differ between two objects, reading both through
 * Spring BeanWrappers. Names come from the new object's descriptors, and the result keeps their
 * order.
 */
package com.calnelor.utils;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Entity helpers.
 */
public final class EntityHelp {

    private EntityHelp() {
    }

    /**
     * The simple-valued properties whose values differ between {@code oldEntity} and
     * {@code newEntity}: name to a map of "old" and "new" value. Relations and collections are not
     * compared.
     */
    public static <T> Map<String, Map<String, Object>> compareObject(T oldEntity, T newEntity) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (oldEntity == null || newEntity == null) {
            return result;
        }
        BeanWrapper oldWrapper = PropertyAccessorFactory.forBeanPropertyAccess(oldEntity);
        BeanWrapper newWrapper = PropertyAccessorFactory.forBeanPropertyAccess(newEntity);
        for (PropertyDescriptor descriptor : newWrapper.getPropertyDescriptors()) {
            String name = descriptor.getName();
            // Skips write-only properties, names the old object cannot read, and non-simple types
            // such as nested beans.
            if (descriptor.getReadMethod() == null || !oldWrapper.isReadableProperty(name)
                    || !isSimple(descriptor.getPropertyType())) {
                continue;
            }
            Object oldValue = oldWrapper.getPropertyValue(name);
            Object newValue = newWrapper.getPropertyValue(name);
            // Objects.equals treats two nulls as equal, so a property null on both sides is not
            // reported.
            if (!Objects.equals(oldValue, newValue)) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("old", oldValue);
                change.put("new", newValue);
                result.put(name, change);
            }
        }
        return result;
    }

    private static boolean isSimple(Class<?> type) {
        // Class is excluded because isSimpleValueType accepts it; otherwise getClass would show as
        // a change between objects of different runtime types.
        return type != null && type != Class.class && org.springframework.beans.BeanUtils.isSimpleValueType(type);
    }
}
