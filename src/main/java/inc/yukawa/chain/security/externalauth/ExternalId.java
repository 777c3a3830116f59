/*
 * Immutable result of an external login: the token, its provider, the username (login fills it
 * from the email) and the person, all required non-null.
 */
package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.base.core.domain.person.Person;

import java.util.Objects;

public record ExternalId(String idToken, String provider, String username, Person person) {
    public ExternalId {
        Objects.requireNonNull(idToken, "idToken cannot be null");
        Objects.requireNonNull(username, "username cannot be null");
        Objects.requireNonNull(provider, "provider cannot be null");
        Objects.requireNonNull(person, "person cannot be null");
    }
}
