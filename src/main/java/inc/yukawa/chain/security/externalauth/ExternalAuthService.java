/*
 * Turns external-provider credentials into a verified id token and the person it describes. login
 * calls obtainIdToken. For APPLE_AUTH_CODE, obtainIdToken exchanges the code through the Apple
 * service; for any other provider it takes the password as the token itself. It then checks the
 * token with readPerson, and login reads the person again to build an ExternalId. serviceFor picks
 * the provider's service, and both services are optional beans, so a provider whose service is
 * absent fails with BadCredentialsException.
 */
package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.externalauth.apple.AppleIdTokenService;
import inc.yukawa.chain.security.externalauth.google.GoogleIdTokenService;

import io.jsonwebtoken.lang.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;

import reactor.core.publisher.Mono;

/**
 * A service for external id tokens (e.g., google id token, apple auth code)
 */
public class ExternalAuthService {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalAuthService.class);

    private final GoogleIdTokenService googleIdTokenService;
    private final AppleIdTokenService appleIdTokenService;

    public ExternalAuthService(@Autowired(required = false) final GoogleIdTokenService googleIdTokenService,
                               @Autowired(required = false) final AppleIdTokenService appleIdTokenService) {
        this.googleIdTokenService = googleIdTokenService;
        this.appleIdTokenService = appleIdTokenService;
    }

    public Mono<ExternalId> login(final Credentials credentials) {
        return obtainIdToken(credentials)
                .flatMap(idToken -> readPerson(idToken, credentials.getProvider())
                        .map(p -> new ExternalId(idToken, idTokenProvider(credentials), p.getEmail(), p)));
    }

    /**
     * The token is emitted only after readPerson has accepted it, so callers get either a verified
     * token or an error.
     */
    public Mono<String> obtainIdToken(final Credentials credentials) {
        Assert.hasText(credentials.getPassword(), "password (token) is required");
        final Mono<String> idToken;
        // This provider match ignores case, while serviceFor matches exact names.
        if ("APPLE_AUTH_CODE".equalsIgnoreCase(credentials.getProvider())) {
            idToken = serviceFor(credentials.getProvider()).obtainIdToken(credentials.getPassword());
        } else {
            idToken = Mono.just(credentials.getPassword());
        }
        return idToken.flatMap(token -> readPerson(token, credentials.getProvider()).thenReturn(token));
    }

    public Mono<String> readUsername(final String idToken, final String provider) {
        return readPerson(idToken, provider).map(Person::getEmail);
    }

    /**
     * A service signals an unverifiable token by completing empty; switchIfEmpty turns that into
     * BadCredentialsException, so this Mono never completes empty.
     */
    public Mono<Person> readPerson(final String idToken, final String provider) {
        return serviceFor(provider).readPerson(idToken)
                .switchIfEmpty(Mono.error(new BadCredentialsException("invalid credentials")));
    }

    protected ExternalIdTokenService serviceFor(final String provider) {
        Assert.hasText(provider, "provider is required");
        // Both Apple names map to the same service: an auth code is first exchanged for an Apple
        // id token, which is then read like any other.
        ExternalIdTokenService service = switch (provider) {
            case "GOOGLE_ID_TOKEN" -> googleIdTokenService;
            case "APPLE_ID_TOKEN", "APPLE_AUTH_CODE" -> appleIdTokenService;
            default -> null;
        };
        if (service == null) {
            LOG.info("Unsupported or disabled auth for token provider: {}", provider);
            throw new BadCredentialsException("invalid credentials");
        }
        return service;
    }

    /**
     * Reports the provider of the token actually held: after a code exchange the token is an Apple
     * id token, so APPLE_AUTH_CODE becomes APPLE_ID_TOKEN, and other names pass through unchanged.
     */
    protected String idTokenProvider(final Credentials credentials) {
        return "APPLE_AUTH_CODE".equalsIgnoreCase(credentials.getProvider()) ?
                "APPLE_ID_TOKEN" : credentials.getProvider();
    }

}
