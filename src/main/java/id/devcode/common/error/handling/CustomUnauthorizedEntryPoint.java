package id.devcode.common.error.handling;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponse;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.UnauthorizedEntryPoint;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorCodeMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorMessageMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.HttpStatusMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;

/**
 * Custom implementation of {@link AuthenticationEntryPoint} to handle unauthorized access.
 * This class extends {@link UnauthorizedEntryPoint} to provide additional handling logic
 * tailored for the application.
 */
public class CustomUnauthorizedEntryPoint extends UnauthorizedEntryPoint {

    /**
     * Built in the constructor from the helper, one per entry point.
     */
    private final CustomAuthenticationSupport delegate;

    public CustomUnauthorizedEntryPoint(HttpStatusMapper httpStatusMapper,
                                        ErrorCodeMapper errorCodeMapper,
                                        ErrorMessageMapper errorMessageMapper,
                                        ObjectMapper objectMapper,
                                        ErrorHandlingHelper handlingHelper) {
        // The object mapper is the fourth argument here but the first in
        // CustomAccessDeniedHandler.
        super(httpStatusMapper, errorCodeMapper, errorMessageMapper, objectMapper);
        delegate = new CustomAuthenticationSupport(handlingHelper);
    }

    /**
     * Commences an authentication scheme.
     *
     * @param request the HTTP servlet request
     * @param response the HTTP servlet response
     * @param authException the exception that triggered the authentication
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        // The parent's commence is not called. Its mappers build the error, and the delegate
        // writes it using the objectMapper inherited from UnauthorizedEntryPoint, the same one
        // passed to super.
        ApiErrorResponse errorResponse = super.createResponse(authException);
        delegate.handle(errorResponse, response, objectMapper);
    }
}
