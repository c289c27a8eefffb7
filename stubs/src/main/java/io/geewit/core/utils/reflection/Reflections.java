/*
 * Stand-in for io.geewit's Reflections (outside code that no registry serves): field access and
 * class lookup by package, as the project calls them.
 */
package io.geewit.core.utils.reflection;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Reflections {

    private Reflections() {
    }

    /**
     * Sets the named field (declared on the object's class or a superclass) directly, bypassing
     * setters.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Could not find field [" + fieldName + "] on target [" + target.getClass().getName() + "]");
        }
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    /**
     * All top-level and nested classes found in the package (and its sub-packages) on the class
     * path.
     */
    public static Collection<Class<?>> getClassesByPackageName(String packageName) {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition beanDefinition) {
                return true;
            }
        };
        TypeFilter any = (metadataReader, metadataReaderFactory) -> true;
        provider.addIncludeFilter(any);
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        for (BeanDefinition definition : provider.findCandidateComponents(packageName)) {
            try {
                classes.add(ClassUtils.forName(definition.getBeanClassName(), classLoader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load class " + definition.getBeanClassName(), e);
            }
        }
        return classes;
    }
}
