package id.devcode.common.error.handling;

import id.devcode.web.domain.response.ApiResponse;
import id.devcode.web.domain.response.Response;
import id.devcode.web.domain.response.ResponseBuilder;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Helper class for handling error responses in a consistent manner.
 * This class maps the {@link ApiErrorResponse} to a {@link ResponseEntity}
 * containing a {@link Response} object.
 */
@Slf4j
public class ErrorHandlingHelper {

    /**
     * When an error carries this property, its Integer value becomes the custom status and the
     * extracted text is also set as message.
     */
    public static final String STATUS_KEY = "status";

    /**
     * Handles the given {@link ApiErrorResponse} and returns a {@link ResponseEntity}
     * containing a standardized {@link Response} object.
     *
     * @param errorResponse the error response to handle
     * @return a response entity containing the standardized error response
     */
    public ResponseEntity<Response<Void>> handleError(final ApiErrorResponse errorResponse) {
        // HttpStatus.resolve returns null for a code that HttpStatus does not define.
        ResponseBuilder status = ApiResponse.status(HttpStatus.resolve(errorResponse.getHttpStatus().value()));
        // Order matters: mapInfo runs after mapUserMessage, so the first global, field or
        // parameter error message overwrites the user message, including the generic 5xx text.
        this.mapUserMessage(status, errorResponse);
        this.mapInfo(status, errorResponse);

        if (errorResponse.getProperties().containsKey(STATUS_KEY)) {
            // The value must be an Integer, or the cast throws ClassCastException.
            status.customStatus((Integer) errorResponse.getProperties().get(STATUS_KEY));
        }

        return status.build();
    }

    /**
     * Maps the information from the {@link ApiErrorResponse} to the {@link ResponseBuilder}.
     *
     * @param status the response builder to map information to
     * @param errorResponse the error response containing the information
     */
    private void mapInfo(ResponseBuilder status, ApiErrorResponse errorResponse) {
        // Only the first non-empty group is used, checked in the order global, field, parameter.
        // Its first entry supplies the user message.
        if (errorResponse.getGlobalErrors() != null && !errorResponse.getGlobalErrors().isEmpty()) {
            status.info(errorResponse.getGlobalErrors());
            status.userMessage(errorResponse.getGlobalErrors().getFirst().getMessage());
        } else if (errorResponse.getFieldErrors() != null && !errorResponse.getFieldErrors().isEmpty()) {
            status.info(errorResponse.getFieldErrors());
            status.userMessage(errorResponse.getFieldErrors().getFirst().getMessage());
        } else if (errorResponse.getParameterErrors() != null && !errorResponse.getParameterErrors().isEmpty()) {
            status.info(errorResponse.getParameterErrors());
            status.userMessage(errorResponse.getParameterErrors().getFirst().getMessage());
        }
    }

    /**
     * Maps the user message from the {@link ApiErrorResponse} to the {@link ResponseBuilder}.
     *
     * @param status the response builder to map the user message to
     * @param errorResponse the error response containing the user message
     */
    private void mapUserMessage(ResponseBuilder status, ApiErrorResponse errorResponse) {
        String raw = errorResponse.getMessage();
        // Keeps the first double-quoted part, so "Field \"email\" is invalid" gives email. Without
        // quotes the whole message is kept, and a null message stays null. The pattern is
        // compiled on every call.
        Matcher matcher = Pattern.compile("\"([^\"]+)\"").matcher(raw == null ? "" : raw);
        String extracted = matcher.find() ? matcher.group(1) : raw;
        status.userMessage(extracted);
        // For 5xx errors the full response is logged and the user sees generic text, unless
        // mapInfo later overwrites it.
        if (errorResponse.getHttpStatus().is5xxServerError()) {
            log.error("Error response: {}", errorResponse);
            status.userMessage("Please contact your administrator!");
        }

        // The message is set from the extracted text even for 5xx errors.
        if (errorResponse.getProperties().containsKey(STATUS_KEY)) {
            status.message(extracted);
        }
    }

}
