/*
 * Validates an uploaded file through a fixed chain of checks. The file must be non-empty, no
 * larger than Spring's configured maximum file size, and have both an extension and a content type
 * in the WebFileProperties allow-lists. Its leading bytes must then match the file kind that both
 * of those name. The two injected property objects are only read, each step stops with its own
 * message, and try-with-resources closes the stream opened for the signature check.
 */
package id.devcode.common.validator;

import id.devcode.common.validator.annotation.MultipartValidation;
import id.devcode.common.web.file.WebFileProperties;
import id.devcode.validator.AbstractConstraintValidator;

import jakarta.validation.ConstraintValidatorContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RequiredArgsConstructor
public class MultipartValidator extends AbstractConstraintValidator<MultipartValidation, MultipartFile> {

    /**
     * Bound from Spring Boot's spring.servlet.multipart settings; only its max file size is used
     * here.
     */
    private final MultipartProperties multipartProperties;
    private final WebFileProperties webFileProperties;

    @Override
    protected boolean validate(MultipartFile value, MultipartValidation annotation, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();

        if (value == null || value.isEmpty()) {
            context.buildConstraintViolationWithTemplate("File must not be empty")
                    .addConstraintViolation();

            return false;
        }

        // toBytes converts the configured DataSize, so a limit of 5MB is compared against 5242880
        // bytes.
        if (value.getSize() > multipartProperties.getMaxFileSize().toBytes()) {
            context.buildConstraintViolationWithTemplate("File size must not exceed " + multipartProperties.getMaxFileSize().toBytes() + " bytes")
                    .addConstraintViolation();

            return false;
        }

        String extension = getExtension(value.getOriginalFilename());

        // The extension comparison ignores case, and a name with no dot yields an empty extension
        // that is rejected outright.
        if (extension.isEmpty() || webFileProperties
                .getAllowedExtensions()
                .stream()
                .noneMatch(e -> e.equalsIgnoreCase(extension))) {

            context.buildConstraintViolationWithTemplate("File extension must be one of " + webFileProperties.getAllowedExtensions())
                    .addConstraintViolation();

            return false;
        }

        String contentType = value.getContentType();
        MediaType mediaType = parseMediaType(contentType);
        // equalsTypeAndSubtype ignores parameters, so "image/png;charset=x" matches an allowed
        // image/png.
        if (contentType == null || webFileProperties
                .getAllowedMediaTypes()
                .stream()
                .noneMatch(m -> m.equalsTypeAndSubtype(mediaType))) {

            context.buildConstraintViolationWithTemplate("File content type must be one of " + webFileProperties.getAllowedMediaTypes())
                    .addConstraintViolation();

            return false;
        }

        // buffered so the header can be peeked with mark/reset
        try (InputStream in = new BufferedInputStream(value.getInputStream())) {
            // Only png, jpeg and pdf can pass here, so any other allowed extension and type still
            // fails the signature check.
            if (matchesMagic(in, contentType, extension)) {
                return true;
            }

            context.buildConstraintViolationWithTemplate("Signature does not match file content")
                    .addConstraintViolation();

            return false;
        } catch (IOException e) {
            context.buildConstraintViolationWithTemplate("Error reading file")
                    .addConstraintViolation();

            return false;
        }
    }

    private MediaType parseMediaType(String contentType) {
        try {
            return MediaType.parseMediaType(contentType);
        } catch (InvalidMediaTypeException e) {
            return null;
        }
    }

    private String getExtension(String fileName) {
        if (fileName == null) return "";

        int index = fileName.lastIndexOf(".");
        if (index == -1) return "";

        // The text after the last dot is used, lowercased, so "photo.backup.PNG" gives "png".
        return fileName.substring(index + 1).toLowerCase();
    }

    private boolean matchesMagic(InputStream in, String contentType, String ext) throws IOException {
        // The mark lets reset rewind the buffered stream to its start after the header is read.
        // readNBytes may return fewer than 16 bytes for a short file, which is why the length
        // guards below are needed.
        in.mark(16);

        byte[] head = in.readNBytes(16);

        in.reset();

        // Each case compares the head bytes with the fixed leading signature of that format: eight
        // bytes for PNG, two for JPEG and five for PDF. An unknown kind gives false.
        return switch (resolveKind(contentType, ext)) {
            case "png" -> head.length >= 8
                    && head[0] == (byte) 0x89 && head[1] == 0x50
                    && head[2] == 0x4E && head[3] == 0x47
                    && head[4] == 0x0D && head[5] == 0x0A
                    && head[6] == 0x1A && head[7] == 0x0A;

            case "jpg", "jpeg" -> head.length >= 2
                    && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8;

            case "pdf" -> head.length >= 5
                    && head[0] == 0x25 && head[1] == 0x50
                    && head[2] == 0x44 && head[3] == 0x46
                    && head[4] == 0x2D;

            default -> false;
        };
    }

    /**
     * Both sources must name the same kind, tried in the order png, jpeg, pdf. For example, type
     * image/jpeg with extension png gives "unknown".
     */
    private String resolveKind(String contentType, String ext) {
        // Lowercasing makes the contains checks case-insensitive, and contains also accepts
        // content types with parameters appended.
        contentType = contentType == null ? "" : contentType.toLowerCase();

        ext = ext == null ? "" : ext.toLowerCase();

        if (contentType.contains("image/png") && ext.equals("png")) {
            return "png";
        }

        if (contentType.contains("image/jpeg") && (ext.equals("jpg") || ext.equals("jpeg"))) {
            return "jpeg";
        }

        if (contentType.contains("application/pdf") && ext.equals("pdf")) {
            return "pdf";
        }

        return "unknown";
    }
}
