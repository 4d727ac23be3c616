/*
 * Registers, for servlet web applications only, the shared error-handling beans and a Jackson
 * module, loads defaults from common.properties and binds the CORS and file properties. The helper
 * bean is handed to the controller advice along with the starter's ErrorHandlingFacade, so each
 * error the advice catches becomes the standardized response.
 */
package id.devcode.common;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase;

import id.devcode.common.error.handling.CustomErrorHandlingControllerAdvice;
import id.devcode.common.error.handling.ErrorHandlingHelper;
import id.devcode.common.web.WebCorsProperties;
import id.devcode.common.web.file.WebFileProperties;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ErrorHandlingFacade;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.servlet.ServletErrorHandlingConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.multipart.MultipartFile;

/**
 * Ordered before the starter's servlet configuration so these definitions already exist when that
 * configuration is processed.
 */
@AutoConfiguration(before = ServletErrorHandlingConfiguration.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@PropertySource(value = "classpath:/common.properties")
@EnableConfigurationProperties({WebCorsProperties.class, WebFileProperties.class})
public class CommonAutoConfiguration {

    @Bean
    public ErrorHandlingHelper errorHandlingHelper() {
        return new ErrorHandlingHelper();
    }

    // Both arguments are resolved from the context: the facade from the error-handling starter,
    // the helper from the bean above.
    @Bean
    public CustomErrorHandlingControllerAdvice customErrorHandlingControllerAdvice(
            ErrorHandlingFacade errorHandlingFacade,
            ErrorHandlingHelper errorHandlingHelper) {
        return new CustomErrorHandlingControllerAdvice(errorHandlingFacade, errorHandlingHelper);
    }

    /**
     * A rejected upload is written into the error body as its original file name.
     */
    @Bean
    public Module multipartFileModule() {
        // ToStringSerializerBase writes whatever valueToString returns as a JSON string, replacing
        // the bean-property output Jackson would otherwise attempt for a MultipartFile.
        return new SimpleModule().addSerializer(MultipartFile.class, new ToStringSerializerBase(MultipartFile.class) {
            @Override
            public String valueToString(Object value) {
                // The cast holds because this serializer is registered only for MultipartFile.
                return ((MultipartFile) value).getOriginalFilename();
            }
        });
    }

}
