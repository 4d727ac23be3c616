/*
 * Builds one HS256 decoder from the shared secret at construction. On each request, it turns a
 * valid bearer token into a fresh SecurityContext before passing the request on. NimbusJwtDecoder
 * checks the signature and, with its default validators, the token's time claims, so an expired
 * token fails to decode. SecurityAutoConfiguration creates this filter and keeps it out of the
 * container chain.
 */
package id.devcode.security.jwt;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries "Authorization: Bearer &lt;token&gt;" with an HS256 JWT
 * signed by the configured secret. The principal is a UserDetails named by the token's subject,
 * with the roles of its "roles" claim. Without a valid token the request goes on unauthenticated.
 */
@Slf4j
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * The prefix is matched case-sensitively, so a header starting with "bearer " is ignored and
     * the request goes on unauthenticated.
     */
    private static final String BEARER = "Bearer ";

    private final JwtDecoder jwtDecoder;

    public JwtAuthenticationFilter(String secret) {
        // The UTF-8 bytes of the secret are the HMAC key, so a token minter must sign with exactly
        // the same bytes.
        SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        this.jwtDecoder = NimbusJwtDecoder.withSecretKey(key).macAlgorithm(MacAlgorithm.HS256).build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            try {
                Jwt jwt = jwtDecoder.decode(header.substring(BEARER.length()));
                // A token with no roles claim gets an empty role list instead of a null array.
                List<String> roles = Objects.requireNonNullElse(jwt.getClaimAsStringList("roles"), List.of());
                // roles() adds the ROLE_ prefix, so the claim value USER becomes the authority
                // ROLE_USER. A value already starting with ROLE_, or a null subject, throws
                // IllegalArgumentException, which is caught below. The password is empty only
                // because build() refuses null.
                UserDetails user = User.withUsername(jwt.getSubject())
                        .password("")
                        .roles(roles.toArray(String[]::new))
                        .build();
                // A new context is set instead of changing the current one, so another holder of
                // the old context never sees this authentication.
                SecurityContext context = SecurityContextHolder.createEmptyContext();
                context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
                SecurityContextHolder.setContext(context);
            } catch (JwtException | IllegalArgumentException e) {
                log.debug("Rejected bearer token: {}", e.getMessage());
            }
        }
        // Reached on every path, whether or not a token was accepted.
        filterChain.doFilter(request, response);
    }
}
