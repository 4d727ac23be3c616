package id.devcode.common.web;

import id.devcode.common.utils.Constant;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.cors.CorsConfiguration;

@Data
@ConfigurationProperties(prefix = Constant.SPRING_WEB)
public class WebCorsProperties {

    /**
     * Bound onto Spring's own class, so spring.web.cors.allowed-origins and the like apply as
     * written.
     */
    private CorsConfiguration cors = new CorsConfiguration();
}
