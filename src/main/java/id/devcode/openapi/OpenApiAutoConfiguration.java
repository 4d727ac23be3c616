package id.devcode.openapi;

import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Hands the documentation beans on to springdoc: each Parameter and SecurityScheme bean becomes a
 * component under its bean name, and every security scheme is required by the documented API.
 */
@AutoConfiguration
public class OpenApiAutoConfiguration {

    @Bean
    public OpenApiCustomizer componentsOpenApiCustomizer(ListableBeanFactory beanFactory) {
        return openApi -> {
            beanFactory.getBeansOfType(Parameter.class).forEach(openApi.getComponents()::addParameters);
            beanFactory.getBeansOfType(SecurityScheme.class).forEach((name, scheme) -> {
                openApi.getComponents().addSecuritySchemes(name, scheme);
                openApi.addSecurityItem(new SecurityRequirement().addList(name));
            });
        };
    }
}
