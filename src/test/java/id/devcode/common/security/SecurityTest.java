/*
 * Drives the host application through MockMvc to check its security setup end to end: bearer
 * tokens, the separate actuator chain with HTTP Basic, CORS preflight, the auditor taken from the
 * token subject, and the default chain's response headers. Tokens come from the inherited bearer
 * helpers, and requests go to ExampleController. The two nested classes each start a context with
 * extra properties, so the same endpoints can be checked with the by-pass switch on and under the
 * prod profile.
 */
package id.devcode.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import id.devcode.common.ApplicationTestSupport;

import java.time.Instant;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.server.ResponseStatusException;

class SecurityTest extends ApplicationTestSupport {

    /**
     * Called directly, outside any request, so its result depends only on what
     * SecurityContextHolder holds at call time.
     */
    @Autowired
    private AuditorAwareService auditorAwareService;

    @Test
    void jwtAuthenticatesItsSubject() throws Exception {
        mockMvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isOk())
                .andExpect(content().string("alice"));
    }

    @Test
    void expiredOrForeignTokenIsUnauthorized() throws Exception {
        // The first token is signed with the shared secret but expired ten minutes ago. The second
        // is still in date but signed with a different key. Both must be refused with 401.
        mockMvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION, bearer(SECRET, Instant.now().minusSeconds(600), "alice")))
                .andExpect(status().isUnauthorized());
        mockMvc.perform(get("/me").header(HttpHeaders.AUTHORIZATION,
                        bearer("another-secret-of-at-least-32-bytes", Instant.now().plusSeconds(600), "alice")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void actuatorChainOpensHealthAndAsksBasicForTheRest() throws Exception {
        // Health is reachable with no credentials, while other actuator paths answer 401 until the
        // actuator Basic credentials are sent.
        mockMvc.perform(get("/actuator/health")).andExpect(status().isOk());
        mockMvc.perform(get("/actuator/metrics")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/actuator/metrics").with(httpBasic("actuator", "actuator-password")))
                .andExpect(status().isOk());
    }

    @Test
    void corsAnswersAllowedOriginOnly() throws Exception {
        mockMvc.perform(options("/me")
                        .header(HttpHeaders.ORIGIN, "http://localhost:3000")
                        .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
                .andExpect(status().isOk())
                .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "http://localhost:3000"));
        // An origin outside the allowed list is refused at preflight with 403, rather than
        // answered without the allow-origin header.
        mockMvc.perform(options("/me")
                        .header(HttpHeaders.ORIGIN, "http://elsewhere.example")
                        .header(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "GET"))
                .andExpect(status().isForbidden());
    }

    @Test
    void auditorIsTheTokenSubject() throws Exception {
        mockMvc.perform(get("/users").header(HttpHeaders.AUTHORIZATION, bearer("alice", "USER")))
                .andExpect(status().isOk())
                .andExpect(content().string("alice"));
        // Without a token the same endpoint is refused, while the by-pass test below expects 200
        // for it.
        mockMvc.perform(get("/users")).andExpect(status().isUnauthorized());
    }

    @Test
    void auditorWithoutAuthentication() {
        // Clearing first keeps authentication left on this thread by earlier tests from changing
        // the fallback.
        SecurityContextHolder.clearContext();
        assertThat(auditorAwareService.getAuditor()).isEqualTo("System");
        assertThatThrownBy(auditorAwareService::getUser)
                .isInstanceOfSatisfying(ResponseStatusException.class,
                        e -> assertThat(e.getStatusCode().value()).isEqualTo(401));
    }

    @Test
    void defaultChainOpensDefaultPathsAndReportsPolicy() throws Exception {
        // A 404 rather than a 401 shows that the path passes the default chain without a token and
        // simply has no handler.
        mockMvc.perform(get("/livez")).andExpect(status().isNotFound());
        // Outside prod, the content security policy is only reported, not enforced.
        mockMvc.perform(get("/v3/api-docs"))
                .andExpect(status().isOk())
                .andExpect(header().exists("Content-Security-Policy-Report-Only"))
                .andExpect(header().doesNotExist("Content-Security-Policy"))
                .andExpect(header().string("X-Frame-Options", "DENY"));
    }

    @Nested
    @TestPropertySource(properties = "spring.security.allow-by-pass=true")
    class ByPassOutsideProd {

        /**
         * Declared again so requests reach the context built with this class's properties, since
         * the inherited field belongs to the enclosing instance and its context.
         */
        @Autowired
        private MockMvc mockMvc;

        @Test
        void opensEveryRequest() throws Exception {
            mockMvc.perform(get("/users")).andExpect(status().isOk());
        }
    }

    @Nested
    @ActiveProfiles("prod")
    @TestPropertySource(properties = {
            "spring.security.allow-by-pass=true",
            "spring.security.white-list-url.GET=/users/**",
            "spring.h2.console.enabled=true"
    })
    class Prod {

        @Autowired
        private MockMvc mockMvc;

        // Under prod the by-pass flag is ignored, so /me still needs a token. The GET white-list
        // still lets /users/abc reach the controller, whose UserNotFoundException maps to 404.
        @Test
        void ignoresByPassButKeepsWhiteListAndEnforcesPolicy() throws Exception {
            mockMvc.perform(get("/me")).andExpect(status().isUnauthorized());
            mockMvc.perform(get("/users/abc"))
                    .andExpect(status().isNotFound())
                    .andExpect(header().exists("Content-Security-Policy"))
                    .andExpect(header().doesNotExist("Content-Security-Policy-Report-Only"));
        }

        @Test
        void opensH2ConsoleInSameOriginFrames() throws Exception {
            // With the H2 console enabled, its path passes security, and framing is allowed from
            // the same origin instead of DENY. Only the status and that header are checked.
            mockMvc.perform(get("/h2-console/login.jsp"))
                    .andExpect(status().isNotFound())
                    .andExpect(header().string("X-Frame-Options", "SAMEORIGIN"));
        }
    }
}
