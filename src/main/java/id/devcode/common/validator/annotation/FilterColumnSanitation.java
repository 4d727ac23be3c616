/*
 * Declares a runtime Bean Validation constraint for fields and parameters.
 * FilterColumnSanitationValidator validates it, and it carries the usual message, groups and
 * payload members.
 */
package id.devcode.common.validator.annotation;

import id.devcode.common.validator.FilterColumnSanitationValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = FilterColumnSanitationValidator.class)
public @interface FilterColumnSanitation {
    String message() default "Invalid filter column";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    enum FilterColumnType {
        TEXT,
        EMAIL,
        UUID,
        NUMBER,
        SLUG,
        DATE,
        DATETIME,
        TIME,
        PHONE,
        IPV4,
        IPV6
    }

    // type defaults to TEXT and nullable to false. The validator decides how each of the eleven
    // kinds, and the flag, are enforced.
    FilterColumnType type() default FilterColumnType.TEXT;

    boolean nullable() default false;
}
