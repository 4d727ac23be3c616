/*
 * Writes an ApiErrorResponse straight to a raw servlet response. It passes the error through
 * ErrorHandlingHelper to get the same Response entity a controller would return, then copies that
 * entity's status and JSON body onto the servlet response.
 */
package id.devcode.common.error.handling;

import com.fasterxml.jackson.databind.ObjectMapper;

import id.devcode.web.domain.response.Response;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Writes an error raised in the security filter chain with the same body as controller errors.
 */
@RequiredArgsConstructor
public class CustomAuthenticationSupport {

    private final ErrorHandlingHelper helper;

    public void handle(ApiErrorResponse errorResponse, HttpServletResponse response, ObjectMapper objectMapper) throws IOException {
        // The helper decides the status and body; only those two are carried over, and headers on
        // the entity are not copied.
        ResponseEntity<Response<Void>> entity = helper.handleError(errorResponse);
        response.setStatus(entity.getStatusCode().value());
        // The content type is set before the body is written, because once the output stream is
        // committed it can no longer change.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        objectMapper.writeValue(response.getOutputStream(), entity.getBody());
    }
}
