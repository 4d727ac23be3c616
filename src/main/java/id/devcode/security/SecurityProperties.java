/*
 * Binds spring.security.* into one object. It holds whitelisted paths per HTTP method, a bypass
 * switch, response header values, an actuator switch and the JWT secret. Each nested section is
 * created at construction, so its getter returns an object even when none of its properties are
 * set. SecurityAutoConfiguration publishes Headers and Actuator as beans and reads the secret from
 * Jwt.
 */
package id.devcode.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.header.writers.CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy;
import org.springframework.security.web.header.writers.CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter.ReferrerPolicy;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter.HeaderValue;

@Data
@ConfigurationProperties(prefix = "spring.security")
public class SecurityProperties {

    /**
     * Paths opened to everyone, per HTTP method.
     */
    private Map<HttpMethod, List<String>> whiteListUrl = new HashMap<>();

    /**
     * Outside the prod profile, opens every request that no other rule matches.
     */
    private boolean allowByPass = false;

    /**
     * Header values written on responses.
     */
    private Headers headers = new Headers();

    private Actuator actuator = new Actuator();

    /**
     * Unlike the other sections, its one value, the secret, has no default.
     */
    private Jwt jwt = new Jwt();

    /**
     * Spring's header writers refuse null, so each value has a default.
     */
    @Data
    public static class Headers {

        /**
         * With require-corp, cross-origin resources load only if they opt in through CORP or CORS.
         */
        private CrossOriginEmbedderPolicy crossOriginEmbedderPolicy = CrossOriginEmbedderPolicy.REQUIRE_CORP;

        private CrossOriginResourcePolicy crossOriginResourcePolicy = CrossOriginResourcePolicy.SAME_ORIGIN;

        private CrossOriginOpenerPolicy crossOriginOpenerPolicy = CrossOriginOpenerPolicy.SAME_ORIGIN;

        /**
         * Resources load only from the page's own origin, only the same origin may frame the page,
         * and plugins are blocked.
         */
        private String contentSecurityPolicy = "default-src 'self'; frame-ancestors 'self'; object-src 'none'";

        /**
         * Each empty list "()" allows that feature to no origin at all.
         */
        private String permissionPolicy = "camera=(), geolocation=(), microphone=()";

        /**
         * Browsers send no Referer header from these pages.
         */
        private ReferrerPolicy referrerPolicy = ReferrerPolicy.NO_REFERRER;

        /**
         * DISABLED writes "X-XSS-Protection: 0", which turns the browser's legacy filter off.
         */
        private HeaderValue xssProtection = HeaderValue.DISABLED;
    }

    @Data
    public static class Actuator {

        /**
         * On by default.
         */
        private boolean enabled = true;
    }

    @Data
    public static class Jwt {

        /**
         * The HS256 key, at least 32 bytes.
         */
        private String secret;
    }
}
