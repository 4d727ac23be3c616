package id.devcode.common.error.handling;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponse;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponseAccessDeniedHandler;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorCodeMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorMessageMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.HttpStatusMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.access.AccessDeniedException;

/**
 * Custom implementation of {@link AccessDeniedHandler} to handle access denied exceptions.
 * This class extends {@link ApiErrorResponseAccessDeniedHandler} to provide additional
 * handling logic tailored for the application.
 */
public class CustomAccessDeniedHandler extends ApiErrorResponseAccessDeniedHandler {

    /**
     * The same mapper is handed to the parent and is later used by the delegate to write the body.
     */
    private final ObjectMapper objectMapper;
    private final CustomAuthenticationSupport delegate;

    public CustomAccessDeniedHandler(ObjectMapper objectMapper,
                                     HttpStatusMapper httpStatusMapper,
                                     ErrorCodeMapper errorCodeMapper,
                                     ErrorMessageMapper errorMessageMapper,
                                     ErrorHandlingHelper helper) {
        super(objectMapper, httpStatusMapper, errorCodeMapper, errorMessageMapper);
        this.objectMapper = objectMapper;
        // Each handler wraps the shared helper in its own CustomAuthenticationSupport.
        this.delegate = new CustomAuthenticationSupport(helper);
    }

    /**
     * Handles the access denied exception and writes a custom error response.
     *
     * @param request the HTTP servlet request
     * @param response the HTTP servlet response
     * @param accessDeniedException the exception thrown when access is denied
     * @throws IOException if an I/O error occurs while handling the response
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
        // The parent's handle is not called. Its mappers only build the ApiErrorResponse, and the
        // delegate alone writes the response, so denied requests go through the same helper as
        // controller errors.
        ApiErrorResponse errorResponse = super.createResponse(accessDeniedException);
        delegate.handle(errorResponse, response, objectMapper);
    }
}
