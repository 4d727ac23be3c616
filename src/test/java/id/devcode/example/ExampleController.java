/*
 * Endpoints the tests call to exercise the library inside a host application. Each returns
 * something a test can compare, such as the auditor name, the current username or the uploaded
 * file name, or throws so the error handling can be checked. AuditorAwareService, injected through
 * the Lombok constructor, supplies the identity that the first endpoints report.
 */
package id.devcode.example;

import id.devcode.common.error.handling.AbstractExceptionHandling;
import id.devcode.common.openapi.converter.model.FilterAsQueryParam;
import id.devcode.common.security.AuditorAwareService;
import id.devcode.common.validator.annotation.Base64Validation;
import id.devcode.common.validator.annotation.EmailSanitation;
import id.devcode.common.validator.annotation.FileNameSanitation;
import id.devcode.common.validator.annotation.FilterColumnSanitation;
import id.devcode.common.validator.annotation.FilterColumnSanitation.FilterColumnType;
import id.devcode.common.validator.annotation.MultipartValidation;
import id.devcode.web.domain.filter.Filter;
import id.devcode.web.domain.filter.FilterParameter;

import jakarta.validation.Valid;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Validated
@RequiredArgsConstructor
public class ExampleController {

    private final AuditorAwareService auditorAwareService;

    @GetMapping("/users")
    @FilterAsQueryParam
    public String users(Filter<UserFilter> filter) {
        // The auditor is the token subject, so SecurityTest expects alice back for a token issued
        // to her.
        return auditorAwareService.getAuditor();
    }

    @GetMapping("/users/{id}")
    public String user(@PathVariable String id) {
        // Always throws, and the NOT_FOUND status on the exception class turns a request to
        // /users/abc into a 404.
        throw new UserNotFoundException(id);
    }

    @GetMapping("/me")
    public String me() {
        // getUser throws a 401 ResponseStatusException when nobody is authenticated, so an
        // anonymous call answers 401 instead of reaching getUsername.
        return auditorAwareService.getUser().getUsername();
    }

    @GetMapping("/admin")
    @PreAuthorize("hasRole('ADMIN')")
    public String admin() {
        return "admin";
    }

    @PostMapping("/documents")
    public String documents(@Valid @RequestBody Document document) {
        return document.getFileName();
    }

    @PostMapping("/files")
    public String files(@RequestParam("file") @MultipartValidation MultipartFile file) {
        return file.getOriginalFilename();
    }

    @Data
    public static class UserFilter implements FilterParameter {
        private String name;
        private String email;
    }

    @Data
    public static class Document {
        @EmailSanitation
        private String owner;
        @FileNameSanitation
        private String fileName;
        @Base64Validation(isImage = true)
        private String content;
        /**
         * Kept as text but checked as a number, so -12.50 passes and 1e5 is rejected.
         */
        @FilterColumnSanitation(type = FilterColumnType.NUMBER)
        private String amount;
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    public static class UserNotFoundException extends AbstractExceptionHandling {

        public UserNotFoundException(String id) {
            // The message quotes the id, so /users/abc gives User "abc" not found.
            super(4041, "User \"" + id + "\" not found");
        }
    }
}
