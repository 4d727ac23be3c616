/*
 * Accepts an email only when it is non-empty, has no control characters after NFKC normalization,
 * and fully matches the regex named by the annotation. Failures use the default violation.
 */
package id.devcode.common.validator;

import id.devcode.common.validator.annotation.EmailSanitation;
import id.devcode.validator.AbstractConstraintValidator;

import jakarta.validation.ConstraintValidatorContext;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class EmailSanitationValidator extends AbstractConstraintValidator<EmailSanitation, String> {

    @Override
    protected boolean validate(String value, EmailSanitation annotation, ConstraintValidatorContext context) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        // NFKC folds compatibility forms, such as full-width letters, into their plain equivalents
        // before any check runs.
        String email = Normalizer.normalize(value, Normalizer.Form.NFKC);

        if (email.matches("(?s).*[\\p{Cntrl}].*")) {
            return false;
        }

        return Pattern.compile(annotation.regex())
                .matcher(email)
                .matches();
    }
}
