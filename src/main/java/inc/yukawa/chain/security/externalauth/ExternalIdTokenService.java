package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.base.core.domain.person.Person;

import reactor.core.publisher.Mono;

/**
 * An API definition for external id token services (e.g., google id token)
 * Enables usage of external provider id tokens to be used to authenticate a user with the relevant provider
 */
public interface ExternalIdTokenService {
    /**
     * Exchanges an authorization code for an id token. ExternalAuthService calls it only for
     * APPLE_AUTH_CODE.
     */
    Mono<String> obtainIdToken(String authCode);
    Mono<Person> readPerson(String idToken);
    /**
     * An empty result or an error from readPerson passes through unchanged.
     */
    default Mono<String> readEmail(String idToken) {
        return readPerson(idToken).map(Person::getEmail);
    }
}
