/*
 * Rejects file names that are blank, that climb a directory or start at the root, or that use
 * characters other than letters, digits, dot, underscore and hyphen. Each case gets its own
 * message.
 */
package id.devcode.common.validator;

import id.devcode.common.validator.annotation.FileNameSanitation;
import id.devcode.validator.AbstractConstraintValidator;

import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.util.StringUtils;

@Slf4j
public class FileNameSanitationValidator extends AbstractConstraintValidator<FileNameSanitation, String> {

    @Override
    protected boolean validate(String value, FileNameSanitation annotation, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();

        if (!StringUtils.hasText(value)) {
            context.buildConstraintViolationWithTemplate("File name must not be empty")
                    .addConstraintViolation();

            return false;
        }

        // Backslashes become slashes so both separator styles meet the same path checks. For
        // example "dir\a.txt" becomes "dir/a.txt", passes the next check and then fails the regex,
        // since a slash is never allowed.
        String sanitized = value.replace("\\", "/");

        if (sanitized.contains("..") || sanitized.startsWith("/")) {
            // The name is passed as a message parameter rather than concatenated into the
            // template, so its text is not parsed as template syntax.
            context.unwrap(HibernateConstraintValidatorContext.class)
                    .addMessageParameter("value", value)
                    .buildConstraintViolationWithTemplate("Invalid relative file path: {value}")
                    .addConstraintViolation();

            return false;
        }

        if (!sanitized.matches("^[a-zA-Z0-9._-]{1,255}$")) {
            context.unwrap(HibernateConstraintValidatorContext.class)
                    .addMessageParameter("value", sanitized)
                    .buildConstraintViolationWithTemplate("Filename contains invalid character {value}")
                    .addConstraintViolation();

            return false;
        }

        return true;
    }
}
