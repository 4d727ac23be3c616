package id.devcode.common.openapi;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "springdoc.model-converters.filter-converter")
public class FilterConverterProperties {

    /**
     * The same property that the filterOpenApiConverter bean's condition reads.
     */
    private boolean enabled = true;
}
