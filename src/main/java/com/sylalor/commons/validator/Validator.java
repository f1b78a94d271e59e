package com.sylalor.commons.validator;

import com.sylalor.commons.validator.constraints.Required;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks parsed objects against their constraint annotations: in a class marked
 * {@link Validatable} (or with a marked superclass) every {@link Required} field must be set.
 * A null object is a violation too (an empty JSON document parses to null).
 */
public class Validator {

    /**
     * @return the violations, one message each ("Class.field: required"); empty when the object
     * is valid
     */
    public Set<String> validate(Object object) {
        // A linked set keeps the order found: subclass fields come before those of its
        // superclasses.
        Set<String> violations = new LinkedHashSet<String>();
        if (object == null) {
            violations.add("object: null");
            return violations;
        }
        // The walk stops before Object, so a marked superclass is checked even when the subclass
        // is not marked.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isAnnotationPresent(Validatable.class)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped: only values held by the object itself are checked.
                if (Modifier.isStatic(field.getModifiers()) || !field.isAnnotationPresent(Required.class)) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(object);
                } catch (IllegalAccessException | RuntimeException e) {
                    value = null;
                }
                if (value == null) {
                    // Uses the declaring class's simple name, so an inherited field shows as
                    // "Base.field".
                    violations.add(c.getSimpleName() + "." + field.getName() + ": required");
                }
            }
        }
        return violations;
    }

    /**
     * Joins the violations of {@link #validate} into one message.
     */
    public String buildMessage(Set<?> violations) {
        // An empty set gives just "Validation failed:".
        StringBuilder sb = new StringBuilder("Validation failed:");
        for (Object v : violations) {
            sb.append(' ').append(v).append(';');
        }
        return sb.toString();
    }
}
