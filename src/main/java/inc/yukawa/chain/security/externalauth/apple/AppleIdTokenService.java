package inc.yukawa.chain.security.externalauth.apple;

import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.externalauth.ExternalIdTokenService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Apple id token verifier
 */
public class AppleIdTokenService implements ExternalIdTokenService{
    private static final Logger LOG = LoggerFactory.getLogger(AppleIdTokenService.class);

    private final AppleIdClient client;

    public AppleIdTokenService(final AppleIdClient client) {
        this.client = client;
    }

    /**
     * Exchange errors propagate to the caller, unlike errors in readPerson.
     */
    @Override
    public Mono<String> obtainIdToken(String authCode) {
        return client.getIdToken(authCode);
    }


    /**
     * @param idToken a apple id token.
     * @return person with email and subject from the id token if and only if there is a valid id token
     */
    @Override
    public Mono<Person> readPerson(final String idToken) {
        return client.parseIdToken(idToken)
                .map(jwt -> {
                    var payload = jwt.getPayload();
                    // The email claim may be absent, in which case the person carries a null
                    // email.
                    String email = payload.get("email", String.class);
                    LOG.debug("idToken verification success, subject: {}, email: {}", payload.getSubject(), email);
                    Person p = new Person();
                    p.setEmail(email);
                    // The token subject is stored as the short name.
                    p.setShortName(payload.getSubject());
                    return p;
                })
                .onErrorResume(e -> {
                    LOG.info("Invalid idToken: {}",  e.getMessage());
                    return Mono.empty();
                });
    }

}
