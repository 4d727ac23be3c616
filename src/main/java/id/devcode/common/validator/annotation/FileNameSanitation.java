/*
 * Declares a bean-validation constraint for fields and parameters holding a file name.
 * FileNameSanitationValidator performs the check, and only the three members the specification
 * requires are present.
 */
package id.devcode.common.validator.annotation;

import id.devcode.common.validator.FileNameSanitationValidator;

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
@Constraint(validatedBy = FileNameSanitationValidator.class)
public @interface FileNameSanitation {
    String message() default "Invalid file name";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
