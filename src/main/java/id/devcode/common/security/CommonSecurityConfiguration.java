/*
 * Builds the application's Spring Security setup: two ordered filter chains, a CORS source, the
 * handlers that turn authentication and access failures into error responses, and an auditor
 * service bean. Requests under the actuator base path go to the order-1 chain, which opens GET on
 * a few status endpoints and asks for HTTP Basic on the rest. Every other request falls to the
 * order-2 chain, which keeps no session and authenticates through the JWT filter. Both chains
 * share the headers method, and the active profiles decide whether the content security policy is
 * enforced and whether the bypass flag may open all routes. H2 console and actuator properties are
 * read through providers, so the configuration still loads without those modules.
 */
package id.devcode.common.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import id.devcode.common.error.handling.CustomAccessDeniedHandler;
import id.devcode.common.error.handling.CustomUnauthorizedEntryPoint;
import id.devcode.common.error.handling.ErrorHandlingHelper;
import id.devcode.common.web.WebCorsProperties;
import id.devcode.security.SecurityAutoConfiguration;
import id.devcode.security.SecurityProperties;
import id.devcode.security.jwt.JwtAuthenticationFilter;

import io.github.wimdeblauwe.errorhandlingspringbootstarter.ApiErrorResponseAccessDeniedHandler;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.UnauthorizedEntryPoint;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorCodeMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.ErrorMessageMapper;
import io.github.wimdeblauwe.errorhandlingspringbootstarter.mapper.HttpStatusMapper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springdoc.core.properties.SpringDocConfigProperties;
import org.springdoc.core.properties.SwaggerUiConfigProperties;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.h2.H2ConsoleProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * Loads only when the security auto-configuration class is on the classpath and also registered as
 * a bean.
 */
@Configuration
@RequiredArgsConstructor
@ConditionalOnClass(SecurityAutoConfiguration.class)
@AutoConfigureAfter(SecurityAutoConfiguration.class)
@ConditionalOnBean(SecurityAutoConfiguration.class)
public class CommonSecurityConfiguration {

  /**
   * Lombok builds a constructor over these final fields, so each one must resolve to a bean at
   * startup, except the two ObjectProvider fields.
   */
  private final Environment environment;
  private final SecurityProperties securityProperties;
  private final SecurityProperties.Headers headerProperties;
  private final SecurityProperties.Actuator actuatorProperties;
  private final WebCorsProperties webCorsProperties;
  private final SpringDocConfigProperties springDocConfigProperties;
  private final SwaggerUiConfigProperties swaggerUiConfigProperties;
  private final JwtAuthenticationFilter jwtAuthenticationFilter;
  /**
   * These providers stay empty when the H2 console or web endpoint properties are not registered;
   * getIfAvailable then returns null and ifAvailable skips its callback.
   */
  private final ObjectProvider<H2ConsoleProperties> h2ConsolePropertiesProvider;
  private final ObjectProvider<WebEndpointProperties> webEndpointPropertiesProvider;

  @Bean
  public AuditorAwareService auditorAwareService() {
    return new AuditorAwareService();
  }

  /**
   * Catch-all chain for every request the order-1 actuator chain does not match. It is created
   * only when no other SecurityFilterChain bean exists.
   */
  @Bean
  @Order(2)
  @ConditionalOnMissingBean(SecurityFilterChain.class)
  public SecurityFilterChain apiSecurityFilterChain(
      final HttpSecurity http,
      final UnauthorizedEntryPoint unauthorizedEntryPoint,
      final ApiErrorResponseAccessDeniedHandler accessDeniedHandler
  ) throws Exception {
    // Apply this filter chain to ALL remaining requests
    http.securityMatcher("/**");

    // CORS
    http.cors(Customizer.withDefaults());

    // CSRF, depending on the H2 console
    if (h2ConsolePropertiesProvider.getIfAvailable() == null) {
      // Without H2 console properties, CSRF protection is removed from this chain.
      http.csrf(AbstractHttpConfigurer::disable);
    }
    if (h2ConsolePropertiesProvider.getIfAvailable() != null) {
      final H2ConsoleProperties h2ConsoleProperties = h2ConsolePropertiesProvider.getObject();
      if (h2ConsoleProperties.isEnabled()) {
        // With the console enabled, CSRF stays configured, but the ignore list holds the console
        // path and, through the second pattern, every other path too.
        http.csrf(csrf -> csrf
            .ignoringRequestMatchers(h2ConsoleProperties.getPath() + "/**")
            .ignoringRequestMatchers("/**")
        );
      } else {
        http.csrf(AbstractHttpConfigurer::disable);
      }
    }

    // OTHERS
    http.exceptionHandling(eh -> {
      // Access failures go to the access-denied handler and authentication failures to the entry
      // point. Both are built by the bean methods further down.
      eh.accessDeniedHandler(accessDeniedHandler);
      eh.authenticationEntryPoint(unauthorizedEntryPoint);
    });
    // Form login, Basic auth and logout are off, so this chain exposes no login page, Basic
    // challenge or logout endpoint.
    http.formLogin(AbstractHttpConfigurer::disable);
    http.httpBasic(AbstractHttpConfigurer::disable);
    http.logout(AbstractHttpConfigurer::disable);

    // HEADER
    http.headers(this::headers);

    // session management
    http.sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

    // authorize requests
    http.authorizeHttpRequests(this::authorizeHttpRequests);

    // JWT authentication
    http.addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

    return http.build();
  }

  /**
   * Order(1) puts this chain ahead of the catch-all chain, and it matches only paths under the
   * actuator base path. It is active unless spring.security.actuator.enabled is set to a value
   * other than true.
   */
  @Bean
  @Order(1)
  @ConditionalOnClass(WebEndpointProperties.class)
  @ConditionalOnProperty(name = "spring.security.actuator.enabled", havingValue = "true", matchIfMissing = true)
  public SecurityFilterChain actuatorSecurityFilterChain(
      final HttpSecurity http,
      final WebEndpointProperties webEndpointProperties
  ) throws Exception {
    String actuatorPath = actuatorPath(webEndpointProperties);

    // Any other actuator request needs HTTP Basic credentials. The JWT filter is not added to this
    // chain.
    return http
        // Apply this ONLY to actuator endpoints
        .securityMatcher(actuatorPath + "/**")
        .cors(Customizer.withDefaults())
        .csrf(AbstractHttpConfigurer::disable)
        .formLogin(AbstractHttpConfigurer::disable)
        .httpBasic(Customizer.withDefaults()) // Enable Basic Auth
        .logout(AbstractHttpConfigurer::disable)
        .headers(this::headers)
        .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .authorizeHttpRequests(requests -> requests
            .requestMatchers(HttpMethod.GET,
                actuatorPath,
                actuatorPath + "/health",
                actuatorPath + "/info",
                actuatorPath + "/prometheus"
            ).permitAll()
            .anyRequest().authenticated()
        )
        .build();
  }

  @Bean
  public CorsConfigurationSource corsConfigurationSource() {
    final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
    // Every path gets the same CORS settings from the web properties; the cors(withDefaults())
    // calls in both chains pick up this bean.
    source.registerCorsConfiguration("/**", this.webCorsProperties.getCors());
    return source;
  }

  @Bean
  public UnauthorizedEntryPoint unauthorizedEntryPoint(
      final HttpStatusMapper httpStatusMapper,
      final ErrorCodeMapper errorCodeMapper,
      final ErrorMessageMapper errorMessageMapper,
      final ObjectMapper objectMapper,
      final ErrorHandlingHelper helper) {
    // The entry point takes the status mapper first and the ObjectMapper fourth.
    return new CustomUnauthorizedEntryPoint(
        httpStatusMapper,
        errorCodeMapper,
        errorMessageMapper,
        objectMapper,
        helper
    );
  }

  @Bean
  public ApiErrorResponseAccessDeniedHandler accessDeniedHandler(
      final HttpStatusMapper httpStatusMapper,
      final ErrorCodeMapper errorCodeMapper,
      final ErrorMessageMapper errorMessageMapper,
      final ObjectMapper objectMapper,
      final ErrorHandlingHelper helper) {
    // The access-denied handler takes the ObjectMapper first, unlike the entry point, so argument
    // order differs between the two constructors.
    return new CustomAccessDeniedHandler(
        objectMapper,
        httpStatusMapper,
        errorCodeMapper,
        errorMessageMapper,
        helper
    );
  }

  /**
   * The profile match ignores case, so prod or PROD counts but production does not. Active
   * profiles are read again on each call.
   */
  private boolean isProd() {
    return Arrays.stream(environment.getActiveProfiles())
        .anyMatch(profile -> profile.equalsIgnoreCase("prod"));
  }

  /**
   * Both the actuator chain and the whitelist use this helper, so a changed management base path
   * moves the matcher and the open endpoints together.
   */
  private String actuatorPath(WebEndpointProperties webEndpointProperties) {
    return webEndpointProperties.getBasePath();
  }

  private void authorizeHttpRequests(
      final AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry requests
  ) {
    // whitelist global
    final String apiDocs = springDocConfigProperties.getApiDocs().getPath();
    // The API docs and Swagger UI paths come from the springdoc properties, so relocating them
    // keeps them public.
    final String swaggerUi = swaggerUiConfigProperties.getPath();

    // Copying into a new LinkedHashMap lets the merges below add entries without altering the map
    // held by the properties, and it keeps the configured method order.
    Map<HttpMethod, List<String>> defaultWhiteListUrl = new LinkedHashMap<>(securityProperties.getWhiteListUrl());
    defaultWhiteListUrl.merge(HttpMethod.OPTIONS, List.of("/**"),
        (oldVal, newVal) -> Stream.concat(oldVal.stream(), newVal.stream()).toList());
    // A configured GET list ["/public"] becomes ["/public", "/livez", "/readyz", ...docs and
    // Swagger paths], so configured entries come first.
    defaultWhiteListUrl.merge(HttpMethod.GET,
        List.of(
            "/livez",
            "/readyz",
            apiDocs + "/**",
            apiDocs + "/swagger-config",
            swaggerUi,
            "/swagger-ui/**",
            "/swagger*/**",
            "/swagger-ui*/*swagger-initializer.js"
        ),
        (oldVal, newVal) -> Stream.concat(oldVal.stream(), newVal.stream()).toList());
    // The actuator paths are whitelisted here only when endpoint properties exist and the actuator
    // flag is on. When the order-1 chain is also active, it takes these paths first.
    if (webEndpointPropertiesProvider.getIfAvailable() != null && actuatorProperties.isEnabled()) {
      final WebEndpointProperties webEndpointProperties = webEndpointPropertiesProvider.getObject();
      String actuatorPath = actuatorPath(webEndpointProperties);
      defaultWhiteListUrl.merge(HttpMethod.GET,
          List.of(actuatorPath, actuatorPath + "/health", actuatorPath + "/info", actuatorPath + "/prometheus"),
          (o, n) -> Stream.concat(o.stream(), n.stream()).toList());
    }
    // Each HTTP method gets one permitAll rule. These rules must be registered before anyRequest,
    // because Spring Security rejects matchers added after it.
    defaultWhiteListUrl.forEach((method, paths) -> requests.requestMatchers(method, paths.toArray(String[]::new)).permitAll());

    h2ConsolePropertiesProvider.ifAvailable(h2ConsoleProperties -> {
      if (h2ConsoleProperties.isEnabled()) {
        // The console path is opened for every HTTP method, not only GET.
        requests.requestMatchers(h2ConsoleProperties.getPath() + "/**").permitAll();
      }
    });

    // Determine final access based on environment and flags
    if (isProd()) {
      // In prod every remaining request needs authentication, even if the bypass flag is set.
      requests.anyRequest().authenticated();
    } else {
      if (securityProperties.isAllowByPass()) {
        // Outside prod, the bypass flag makes every remaining request public, so the JWT filter no
        // longer gates access.
        requests.anyRequest().permitAll();
      } else {
        requests.anyRequest().authenticated();
      }
    }
  }

  /**
   * Both chains call this method, so header changes here apply to API and actuator responses
   * alike.
   */
  private void headers(HeadersConfigurer<HttpSecurity> headers) {
    // Cache-Control header
    headers.cacheControl(Customizer.withDefaults());
    // X-Content-Type-Options header
    headers.contentTypeOptions(Customizer.withDefaults());
    // Cross-Origin-Embedder-Policy
    headers.crossOriginEmbedderPolicy(coep -> coep.policy(headerProperties.getCrossOriginEmbedderPolicy()));
    // Cross-Origin-Resource-Policy
    headers.crossOriginResourcePolicy(corp -> corp.policy(headerProperties.getCrossOriginResourcePolicy()));
    // Cross-Origin-Opener-Policy
    headers.crossOriginOpenerPolicy(coop -> coop.policy(headerProperties.getCrossOriginOpenerPolicy()));
    // Content-Security-Policy
    headers.contentSecurityPolicy(csp -> {
      csp.policyDirectives(headerProperties.getContentSecurityPolicy());
      // Outside prod the policy is sent as report-only, so violations are reported but not
      // blocked.
      if (!isProd()) csp.reportOnly();
    });
    // X-Frame-Options header
    h2ConsolePropertiesProvider.ifAvailable(h2ConsoleProperties -> {
      // When the console is enabled, same-origin framing is allowed; without H2 properties neither
      // branch runs and Spring's default DENY stays.
      if (h2ConsoleProperties.isEnabled()) {
        headers.frameOptions(frameOptions -> frameOptions.sameOrigin());
      } else {
        headers.frameOptions(frameOptions -> frameOptions.disable());
      }
    });
    // Strict-Transport-Security header
    headers.httpStrictTransportSecurity(hsts -> hsts
        .includeSubDomains(true)
        .preload(true)
        .maxAgeInSeconds(31536000L) // 1 year in seconds
    );
    // Permissions-Policy header
    headers.permissionsPolicyHeader(pph -> pph.policy(headerProperties.getPermissionPolicy()));
    // Referrer-Policy header
    headers.referrerPolicy(rp -> rp.policy(headerProperties.getReferrerPolicy()));
    // X-XSS-Protection header
    headers.xssProtection(xss -> xss.headerValue(headerProperties.getXssProtection()));
  }
}
