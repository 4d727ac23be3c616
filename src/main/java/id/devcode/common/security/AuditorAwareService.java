/*
 * Supplies the current user name to Spring Data auditing from the Spring Security context.
 * getAuditor and getUser both read the Authentication through getAuthentication.
 */
package id.devcode.common.security;

import java.security.Principal;
import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.server.ResponseStatusException;

public class AuditorAwareService implements AuditorAware<String> {

    @NonNull
    @Override
    public Optional<String> getCurrentAuditor() {
        // getAuditor never returns null, because a null from either mapping falls through to the
        // next fallback, so Optional.of cannot throw.
        return Optional.of(getAuditor());
    }

    /**
     * The fallbacks apply in this order: the UserDetails username, then a String principal, then
     * "Anonymous" for any other principal. If that result is null, Authentication.getName is used,
     * and "System" is returned when there is no authentication.
     */
    public String getAuditor() {
        return getAuthentication()
            .map(authentication -> {
                Object principal = authentication.getPrincipal();
                if (principal instanceof UserDetails user) {
                    return user.getUsername();
                } else if (principal instanceof String username) {
                    return username;
                }

                return "Anonymous";
            })
            .or(() ->
                    getAuthentication().map(Principal::getName)
            ).orElse("System");
    }

    /**
     * An unchecked cast: a wrong T fails with ClassCastException at the caller's assignment. A
     * missing authentication or a null principal raises 401.
     */
    public <T extends UserDetails> T getUser() {
        return getAuthentication()
            .map((authentication) -> ((T) authentication.getPrincipal()))
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unauthorized", null));
    }

    /**
     * A null context and a null authentication both become an empty Optional.
     */
    private Optional<Authentication> getAuthentication() {
        return Optional.ofNullable(SecurityContextHolder.getContext())
            .map(SecurityContext::getAuthentication);
    }
}
