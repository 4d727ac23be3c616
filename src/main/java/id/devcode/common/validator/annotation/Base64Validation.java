/*
 * Declares a bean-validation constraint for fields and parameters holding base64 text.
 * Base64Validator checks it, reading a size cap, an image flag with allowed MIME types, and a
 * nullable flag.
 */
package id.devcode.common.validator.annotation;

import id.devcode.common.validator.Base64Validator;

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
@Constraint(validatedBy = Base64Validator.class)
public @interface Base64Validation {
    // message, groups and payload are the three members that the Jakarta Bean Validation
    // specification requires of every constraint.
    String message() default "Invalid base64 data";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // 0 means no limit.
    long maxSize() default 0;

    boolean isImage() default false;

    // Types that URLConnection can probe from the decoded bytes.
    String[] mimeTypes() default {"image/png", "image/jpeg"};

    boolean nullable() default false;
}
