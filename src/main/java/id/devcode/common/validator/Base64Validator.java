/*
 * Checks a base64 string field in stages (emptiness, estimated size, decoding, exact size,
 * detected MIME type, then optionally whether it parses as an image) and stops at the first
 * failure. Each failure replaces the default violation with its own message. The annotation
 * supplies the limits, the allowed types and the nullable and image flags.
 */
package id.devcode.common.validator;

import id.devcode.common.utils.Base64Utils;
import id.devcode.common.validator.annotation.Base64Validation;
import id.devcode.validator.AbstractConstraintValidator;

import jakarta.validation.ConstraintValidatorContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;

import javax.imageio.ImageIO;

public class Base64Validator extends AbstractConstraintValidator<Base64Validation, String> {

    @Override
    protected boolean validate(String value, Base64Validation annotation, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();

        long maxSize = annotation.maxSize();
        boolean isImage = annotation.isImage();
        String[] mimeTypes = annotation.mimeTypes();

        if (value == null || value.isEmpty()) {
            context.buildConstraintViolationWithTemplate("Data must not be empty")
                    .addConstraintViolation();
            return annotation.nullable();
        }

        String raw = Base64Utils.normalize(value);
        // Estimating the size from the text length rejects oversized input before decoding
        // allocates any bytes.
        long estimatedDecoded = Base64Utils.decodeSize(raw);

        // A maxSize of zero or less turns off both size checks.
        if (maxSize > 0 && estimatedDecoded > maxSize) {
            context.buildConstraintViolationWithTemplate("Data size exceeds maximum allowed size of " + maxSize + " bytes")
                    .addConstraintViolation();
            return false;
        }

        byte[] data;

        try {
            data = Base64Utils.decode(raw);
        } catch (IllegalArgumentException e) {
            context.buildConstraintViolationWithTemplate(annotation.message())
                    .addConstraintViolation();
            return false;
        }

        if (data == null) {
            context.buildConstraintViolationWithTemplate(annotation.message())
                    .addConstraintViolation();
            return false;
        }

        // The estimate can differ from the real length, so the decoded length is checked again.
        if (maxSize > 0 && data.length > maxSize) {
            context.buildConstraintViolationWithTemplate("Data size exceeds maximum allowed size of " + maxSize + " bytes")
                    .addConstraintViolation();
            return false;
        }

        if (!checkMimeType(data, mimeTypes, context)) {
            context.buildConstraintViolationWithTemplate("Data mime type not allowed")
                    .addConstraintViolation();
            return false;
        }

        // With isImage off the result is true here; otherwise ImageIO must be able to read the
        // data as an image.
        return !isImage || isImage(data, context);
    }

    private String probeMimeType(byte[] data) {
        try (InputStream is = new ByteArrayInputStream(data)) {
            String mime = URLConnection.guessContentTypeFromStream(is);
            // guessContentTypeFromStream inspects only the leading bytes, and unrecognised content
            // falls back to application/octet-stream, so listing that type in mimeTypes admits any
            // data that was not detected.
            return mime == null ? "application/octet-stream" : mime;
        } catch (Exception e) {
            return "application/octet-stream";
        }
    }

    private boolean checkMimeType(byte[] data, String[] mimeTypes, ConstraintValidatorContext context) {
        String detectedMime = probeMimeType(data);
        boolean exact = false;

        // The match is exact and case-sensitive against the probed type, so a null or empty
        // mimeTypes list rejects every value.
        if (mimeTypes != null) {
            for (String mimeType : mimeTypes) {
                if (detectedMime.equals(mimeType)) {
                    exact = true;
                    break;
                }
            }
        }

        return exact;
    }

    private boolean isImage(byte[] data, ConstraintValidatorContext context) {
        try (InputStream is = new ByteArrayInputStream(data)) {
            return ImageIO.read(is) != null;
        } catch (Exception e) {
            context.buildConstraintViolationWithTemplate("Data is not an image")
                    .addConstraintViolation();
            return false;
        }
    }
}
