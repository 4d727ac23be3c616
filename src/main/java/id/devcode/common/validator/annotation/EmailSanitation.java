/*
 * Declares a bean-validation constraint on a field or parameter that EmailSanitationValidator
 * checks, with a pattern that a use site may override.
 */
package id.devcode.common.validator.annotation;

import id.devcode.common.utils.Constant;
import id.devcode.common.validator.EmailSanitationValidator;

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
@Constraint(validatedBy = EmailSanitationValidator.class)
public @interface EmailSanitation {
    String message() default "Invalid email";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // The default is the same Constant.EMAIL_REGEX that FilterColumnSanitationValidator compiles
    // for its EMAIL type.
    String regex() default Constant.EMAIL_REGEX;
}
