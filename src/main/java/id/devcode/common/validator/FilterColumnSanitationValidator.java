/*
 * Checks a filter column value against the format chosen by the annotation's type. Most types use
 * a fixed, precompiled regular expression; DATE, DATETIME and TIME use a java.time parse, and IPV6
 * uses a hand-written group count. A null or empty value skips the format check and passes only
 * when the annotation allows nullable. AbstractConstraintValidator hands over the annotation with
 * each value.
 */
package id.devcode.common.validator;

import id.devcode.common.utils.Constant;
import id.devcode.common.validator.annotation.FilterColumnSanitation;
import id.devcode.validator.AbstractConstraintValidator;

import jakarta.validation.ConstraintValidatorContext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.function.Function;
import java.util.regex.Pattern;

public class FilterColumnSanitationValidator extends AbstractConstraintValidator<FilterColumnSanitation, String> {

    /**
     * Letters and digits of any script, plus space and the characters . , _ - @ ( ) :, from 1 to
     * 255 characters long.
     */
    private static final Pattern TEXT = Pattern.compile("^[\\p{L}\\p{N} .,_\\-@():]{1,255}$");
    private static final Pattern EMAIL = Pattern.compile(Constant.EMAIL_REGEX);
    private static final Pattern UUID = Pattern.compile("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$");
    private static final Pattern NUMBER = Pattern.compile("^[+-]?\\d+(\\.\\d+)?$");
    private static final Pattern SLUG = Pattern.compile("^[a-z0-9]+(-[a-z0-9]+)*$");
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{7,15}$");
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_GROUP = Pattern.compile("^[0-9a-fA-F]{1,4}$");

    @Override
    protected boolean validate(String value, FilterColumnSanitation annotation, ConstraintValidatorContext context) {
        // An empty string is treated like null, so it is accepted or rejected by nullable alone
        // and never reaches a pattern.
        if (value == null || value.isEmpty()) {
            return annotation.nullable();
        }

        return switch (annotation.type()) {
            case TEXT -> TEXT.matcher(value).matches();
            case EMAIL -> EMAIL.matcher(value).matches();
            case UUID -> UUID.matcher(value).matches();
            case NUMBER -> NUMBER.matcher(value).matches();
            case SLUG -> SLUG.matcher(value).matches();
            // These use the default ISO-8601 parsers, so DATETIME needs a "T" between the date and
            // the time, and an offset or zone suffix fails.
            case DATE -> parses(value, LocalDate::parse);
            case DATETIME -> parses(value, LocalDateTime::parse);
            case TIME -> parses(value, LocalTime::parse);
            case PHONE -> PHONE.matcher(value).matches();
            case IPV4 -> IPV4.matcher(value).matches();
            case IPV6 -> isIpv6(value);
        };
    }

    /**
     * The parsed value is thrown away. Only DateTimeParseException counts as a failed parse.
     */
    private boolean parses(String value, Function<String, ?> parser) {
        try {
            parser.apply(value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Eight groups of one to four hex digits, or fewer around a single "::". The text is never
     * resolved as a host name.
     */
    private boolean isIpv6(String value) {
        // The limit of -1 keeps empty end pieces, so "1::" splits into "1" and "". "1::2::3" gives
        // three halves and is rejected.
        String[] halves = value.split("::", -1);
        if (halves.length > 2) {
            return false;
        }

        int groups = 0;
        for (String half : halves) {
            // An empty half comes from a leading or trailing "::" and adds no groups. So "::"
            // alone gives zero groups and passes the test below.
            if (half.isEmpty()) {
                continue;
            }
            // An empty piece from a stray single colon fails the group pattern: ":1::" gives the
            // half ":1", whose first piece is empty.
            for (String group : half.split(":", -1)) {
                if (!IPV6_GROUP.matcher(group).matches()) {
                    return false;
                }
                groups++;
            }
        }

        // A "::" must stand for at least one zero group, so at most seven explicit groups may
        // appear beside it. Without "::", exactly eight are needed. For example, "fe80::1" has two
        // groups and passes.
        return halves.length == 2 ? groups < 8 : groups == 8;
    }
}
