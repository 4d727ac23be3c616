package id.devcode.common.validator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import id.devcode.common.ApplicationTestSupport;
import id.devcode.common.validator.annotation.Base64Validation;
import id.devcode.common.validator.annotation.EmailSanitation;
import id.devcode.common.validator.annotation.FileNameSanitation;
import id.devcode.common.validator.annotation.FilterColumnSanitation;
import id.devcode.common.validator.annotation.FilterColumnSanitation.FilterColumnType;
import id.devcode.common.validator.annotation.MultipartValidation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

class ValidatorTest extends ApplicationTestSupport {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0};
    private static final byte[] PDF = "%PDF-1.7".getBytes();

    @Autowired
    private Validator validator;

    static class Holder {
        @Base64Validation(isImage = true) String image;
        @Base64Validation(maxSize = 2, mimeTypes = "application/octet-stream") String small;
        @Base64Validation(nullable = true) String optional;
        @EmailSanitation String email;
        @EmailSanitation(regex = ".+@.+") String anyEmail;
        @FileNameSanitation String fileName;
        @MultipartValidation MultipartFile file;
        @FilterColumnSanitation String text;
        @FilterColumnSanitation(nullable = true) String optionalText;
        @FilterColumnSanitation(type = FilterColumnType.EMAIL) String emailColumn;
        @FilterColumnSanitation(type = FilterColumnType.UUID) String uuid;
        @FilterColumnSanitation(type = FilterColumnType.NUMBER) String number;
        @FilterColumnSanitation(type = FilterColumnType.SLUG) String slug;
        @FilterColumnSanitation(type = FilterColumnType.DATE) String date;
        @FilterColumnSanitation(type = FilterColumnType.DATETIME) String dateTime;
        @FilterColumnSanitation(type = FilterColumnType.TIME) String time;
        @FilterColumnSanitation(type = FilterColumnType.PHONE) String phone;
        @FilterColumnSanitation(type = FilterColumnType.IPV4) String ipv4;
        @FilterColumnSanitation(type = FilterColumnType.IPV6) String ipv6;
    }

    private List<String> messages(String property, Object value) {
        return validator.validateValue(Holder.class, property, value).stream().map(ConstraintViolation::getMessage).toList();
    }

    @ParameterizedTest
    @CsvSource(delimiterString = "|", nullValues = "null", textBlock = """
            image        | iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg== |
            image        | data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg== |
            image        | aGVsbG8=            | Data mime type not allowed
            image        | null                | Data must not be empty
            small        | QUI=                |
            small        | QUJD                | Data size exceeds maximum allowed size of 2 bytes
            small        | @@==                | Invalid base64 data
            optional     | null                |
            email        | a.b@mail.example.id |
            email        | a.b@localhost       | Invalid email
            anyEmail     | a@b                 |
            anyEmail     | a\u0007@b           | Invalid email
            fileName     | report-1.pdf        |
            fileName     | ' '                 | File name must not be empty
            fileName     | a..b                | Invalid relative file path: a..b
            fileName     | /a.png              | Invalid relative file path: /a.png
            fileName     | a b.png             | Filename contains invalid character a b.png
            fileName     | ../{message}.png    | Invalid relative file path: ../{message}.png
            fileName     | {message}.png       | Filename contains invalid character {message}.png
            text         | Jl. Raya (1): a_b@c | 
            text         | a;drop              | Invalid filter column
            text         | null                | Invalid filter column
            optionalText | null                |
            emailColumn  | a@b.co              |
            emailColumn  | a@b                 | Invalid filter column
            uuid         | 123e4567-e89b-12d3-a456-426614174000 |
            uuid         | 123e4567-e89b-12d3-a456 | Invalid filter column
            number       | -12.50              |
            number       | 1e5                 | Invalid filter column
            slug         | my-post-2           |
            slug         | my--post            | Invalid filter column
            date         | 2026-12-17          |
            date         | 2026-02-30          | Invalid filter column
            dateTime     | 2026-12-17T10:15:30 |
            dateTime     | 2026-12-17 10:15    | Invalid filter column
            time         | 10:15:30            |
            time         | 25:00               | Invalid filter column
            phone        | +6281234567         |
            phone        | 12345               | Invalid filter column
            ipv4         | 192.168.0.255       |
            ipv4         | 192.168.0.256       | Invalid filter column
            ipv6         | fe80::1             |
            ipv6         | 1::2::3             | Invalid filter column
            """)
    void constraintRules(String property, String value, String message) {
        assertThat(messages(property, value)).isEqualTo(message == null ? List.of() : List.of(message));
    }

    @Test
    void uploadRules() throws Exception {
        mockMvc.perform(multipart("/files")
                        .file(new MockMultipartFile("file", "a.png", "image/png", "hello".getBytes()))
                        .header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.userMessage").value("Signature does not match file content"));

        assertThat(messages("file", new MockMultipartFile("file", "a.png", "image/png", new byte[0])))
                .containsExactly("File must not be empty");
        assertThat(messages("file", new MockMultipartFile("file", "a.png", "image/png", new byte[1024 * 1024 + 1])))
                .containsExactly("File size must not exceed 1048576 bytes");
        assertThat(messages("file", new MockMultipartFile("file", "a.gif", "image/gif", PNG)))
                .containsExactly("File extension must be one of [png, jpg, jpeg, pdf]");
        assertThat(messages("file", new MockMultipartFile("file", "a.png", "text/plain", PNG)))
                .containsExactly("File content type must be one of [image/png, image/jpeg, application/pdf]");
        assertThat(messages("file", new MockMultipartFile("file", "a.pdf", "image/png", PNG)))
                .containsExactly("Signature does not match file content");
        assertThat(messages("file", new MockMultipartFile("file", "a.png", "image/png", PNG))).isEmpty();
        assertThat(messages("file", new MockMultipartFile("file", "a.jpg", "image/jpeg", JPEG))).isEmpty();
        assertThat(messages("file", new MockMultipartFile("file", "a.pdf", "application/pdf", PDF))).isEmpty();
    }
}
