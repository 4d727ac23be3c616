package id.devcode.common;

import id.devcode.common.error.handling.CustomErrorHandlingControllerAdvice;
import id.devcode.common.error.handling.ErrorHandlingHelper;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ErrorHandlingFacade;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.servlet.ServletResponseFactory;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

/**
 * Registers the error-handling beans only in servlet web applications, and adds common.properties
 * from the classpath to the environment.
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@PropertySource(value = "classpath:/common.properties")
public class CommonAutoConfiguration {

    @Bean
    public ErrorHandlingHelper errorHandlingHelper() {
        return new ErrorHandlingHelper();
    }

    /**
     * The advice receives the helper bean declared above rather than building its own, so both
     * share one ErrorHandlingHelper.
     */
    @Bean
    public CustomErrorHandlingControllerAdvice customErrorHandlingControllerAdvice(
            ErrorHandlingFacade errorHandlingFacade,
            ServletResponseFactory servletResponseFactory,
            ErrorHandlingHelper errorHandlingHelper) {
        return new CustomErrorHandlingControllerAdvice(errorHandlingFacade, servletResponseFactory,
                errorHandlingHelper);
    }

}
