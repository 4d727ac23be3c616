package id.devcode.common.error.handling;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ResponseErrorProperty;

import lombok.Getter;

/**
 * This {@link AbstractExceptionHandling} class extend the {@link RuntimeException} class. It
 * serves the purpose of providing a base class for exception handling with an added capability
 * to include status information.
 */
public abstract class AbstractExceptionHandling extends RuntimeException {

    /**
     * Added to the error response properties under "status", which ErrorHandlingHelper applies as
     * the custom status.
     */
    @ResponseErrorProperty(ErrorHandlingHelper.STATUS_KEY)
    @Getter
    private final Integer httpStatus;

    /**
     * A null status is stored as given.
     */
    protected AbstractExceptionHandling(Integer httpStatus) {
        super();
        this.httpStatus = httpStatus;
    }

    protected AbstractExceptionHandling(Integer httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

}
