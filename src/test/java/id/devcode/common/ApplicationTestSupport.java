/*
 * Base class for integration tests. It boots ExampleApplication with an extra controller whose
 * endpoints always throw, injects MockMvc, and mints HS256 bearer tokens the way
 * JwtAuthenticationFilter expects them. Subclasses share one application context unless they
 * change its configuration.
 */
package id.devcode.common;

import com.nimbusds.jose.jwk.source.ImmutableSecret;

import id.devcode.common.error.handling.AbstractExceptionHandling;
import id.devcode.example.ExampleApplication;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts the example application with the library as a host joins it, and makes its tokens.
 */
@SpringBootTest(classes = {ExampleApplication.class, ApplicationTestSupport.FailingController.class})
@AutoConfigureMockMvc
public abstract class ApplicationTestSupport {

    // At least 32 UTF-8 bytes, as SecurityProperties asks. The application's configured secret
    // must equal it for these tokens to verify.
    protected static final String SECRET = "example-secret-of-at-least-32-bytes!";

    @Autowired
    protected MockMvc mockMvc;

    protected static String bearer(String subject, String... roles) {
        // The token is valid for ten minutes from now and signed with the shared secret.
        return bearer(SECRET, Instant.now().plusSeconds(600), subject, roles);
    }

    // issuedAt is one hour before expiry, so an expiresAt in the past yields an already expired
    // token. Passing another secret yields a bad signature.
    protected static String bearer(String secret, Instant expiresAt, String subject, String... roles) {
        JwtClaimsSet claims = JwtClaimsSet.builder()
                .subject(subject)
                .claim("roles", List.of(roles))
                .issuedAt(expiresAt.minusSeconds(3600))
                .expiresAt(expiresAt)
                .build();
        NimbusJwtEncoder encoder = new NimbusJwtEncoder(new ImmutableSecret<>(secret.getBytes(StandardCharsets.UTF_8)));
        // The returned string already carries the "Bearer " prefix, so it can go straight into the
        // Authorization header.
        return "Bearer " + encoder.encode(JwtEncoderParameters.from(JwsHeader.with(MacAlgorithm.HS256).build(), claims))
                .getTokenValue();
    }

    @RestController
    public static class FailingController {

        @GetMapping("/test/fail")
        public String fail() {
            // The message names an internal detail, so a test can check that 500 bodies do not
            // echo it.
            throw new IllegalStateException("Database \"main\" is down");
        }

        @GetMapping("/test/fail-without-message")
        public String failWithoutMessage() {
            // An anonymous subclass of AbstractExceptionHandling with custom status 5001 and no
            // message.
            throw new AbstractExceptionHandling(5001) {};
        }
    }
}
