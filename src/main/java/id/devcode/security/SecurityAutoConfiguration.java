/*
 * Applies only to servlet web applications. It binds SecurityProperties, publishes its headers and
 * actuator sections as beans of their own, and builds the JWT filter from the configured secret.
 * The filter is registered with the container as disabled, so only a security filter chain that
 * adds it runs it.
 */
package id.devcode.security;

import id.devcode.security.jwt.JwtAuthenticationFilter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(SecurityProperties.class)
public class SecurityAutoConfiguration {

    /**
     * Returns the nested object held by SecurityProperties, so code injecting
     * SecurityProperties.Headers sees the same bound values.
     */
    @Bean
    public SecurityProperties.Headers securityHeadersProperties(SecurityProperties securityProperties) {
        return securityProperties.getHeaders();
    }

    @Bean
    public SecurityProperties.Actuator securityActuatorProperties(SecurityProperties securityProperties) {
        return securityProperties.getActuator();
    }

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter(SecurityProperties securityProperties) {
        // spring.security.jwt.secret must be set. The filter's constructor calls getBytes on it,
        // so a null secret makes this bean fail at startup.
        return new JwtAuthenticationFilter(securityProperties.getJwt().getSecret());
    }

    /**
     * Keeps the filter out of the servlet container's chain, so it runs only in the security
     * filter chain that adds it.
     */
    @Bean
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilterRegistration(JwtAuthenticationFilter filter) {
        FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }
}
