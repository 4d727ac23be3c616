package id.devcode.common.error.handling;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponse;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.ErrorHandlingFacade;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.servlet.ErrorHandlingControllerAdvice;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;

/**
 * {@link ControllerAdvice} for handling exceptions in a custom way.
 * <p>
 * This class extends {@link ErrorHandlingControllerAdvice} and provides custom exception
 * handling logic for {@link RestController}s. It utilizes an {@link ErrorHandlingFacade}
 * to process exceptions and a {@link ErrorHandlingHelper} for handling error responses.
 *
 * @see ErrorHandlingControllerAdvice
 * @see RestController
 */
@Slf4j
@ControllerAdvice(annotations = RestController.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class CustomErrorHandlingControllerAdvice extends ErrorHandlingControllerAdvice {

	/**
	 * Kept as well as passed to super, because handleException calls the facade directly.
	 */
	private final ErrorHandlingFacade errorHandlingFacade;
	private final ErrorHandlingHelper errorHandlingHelper;

	/**
	 * Constructs a {@link CustomErrorHandlingControllerAdvice} instance.
	 *
	 * @param errorHandlingFacade the {@link ErrorHandlingFacade} used for processing exceptions.
	 * @param errorHandlingHelper the {@link ErrorHandlingHelper} used for handling error responses.
	 */
	public CustomErrorHandlingControllerAdvice(final ErrorHandlingFacade errorHandlingFacade,
											   final ErrorHandlingHelper errorHandlingHelper) {
		super(errorHandlingFacade);
		this.errorHandlingFacade = errorHandlingFacade;
		this.errorHandlingHelper = errorHandlingHelper;
	}

	/**
	 * Handles exceptions thrown during request processing.
	 *
	 * @param throwable the exception that was thrown
	 * @param webRequest the current web request
	 * @param locale the locale of the request
	 * @return a {@link ResponseEntity} containing the error response
	 */
	@ExceptionHandler
	public ResponseEntity<?> handleException(final Throwable throwable,
											 final WebRequest webRequest,
											 final Locale locale) {
		// Request and locale are only logged at debug level. The facade is given the throwable
		// alone, so locale plays no part in the message chosen here.
		log.debug("webRequest: {}", webRequest);
		log.debug("locale: {}", locale);

		// Use the error handling facade to process the exception and get the error response
		final ApiErrorResponse errorResponse = this.errorHandlingFacade.handle(throwable);

		// Use the error handling helper to handle the error response and return it as a ResponseEntity
		return errorHandlingHelper.handleError(errorResponse);
	}

}
