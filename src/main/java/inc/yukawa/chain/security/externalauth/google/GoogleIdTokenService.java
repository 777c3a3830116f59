/*
 * Verifies Google ID tokens and turns their claims into a Person. The secret given to
 * obtainIdToken is already the ID token, so it passes unchanged into readPerson, which runs
 * readAsPerson against the shared verifier. Invalid or malformed tokens give an empty Mono, while
 * security or I/O failures during verification surface as an error.
 */
package inc.yukawa.chain.security.externalauth.google;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.externalauth.ExternalIdTokenService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import reactor.core.publisher.Mono;

public class GoogleIdTokenService
        implements ExternalIdTokenService
{
    private static final Logger LOG = LoggerFactory.getLogger(GoogleIdTokenService.class);
    private final HttpTransport transport = new NetHttpTransport();
    private final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Built once in the constructor and reused for every token; it checks each token against the
     * given audience and issuers.
     */
    private final GoogleIdTokenVerifier verifier;

    public GoogleIdTokenService(@Value("${chain.security.googleIdToken.audience}")List<String> audience,
                                @Value("${chain.security.googleIdToken.issuers:#{null}}")List<String> issuers) {
        this.verifier = new GoogleIdTokenVerifier.Builder(transport, jsonFactory)
                .setAudience(audience)
                .setIssuers(issuers)
                .build();
    }

    @Override
    public Mono<String> obtainIdToken(String secret) {
        return Mono.just(secret);
    }

    @Override
    public Mono<Person> readPerson(String idToken) {
        // mapNotNull turns a null from readAsPerson into an empty Mono, and an exception thrown
        // there into an error signal.
        return Mono.just(idToken)
                .mapNotNull(this::readAsPerson);
    }

    public Person readAsPerson(String idToken) {
        try {
            // verify returns null when the token fails a check such as signature, expiry, audience
            // or issuer.
            GoogleIdToken token = verifier.verify(idToken);

            if(token == null) {
                LOG.info("invalid idToken");
                return null;
            }
            GoogleIdToken.Payload payload = token.getPayload();

            LOG.debug("idToken verification success, subject: {}, email: {}",
                    payload.getSubject(), payload.getEmail());
            var p = new Person();
            p.setEmail(payload.getEmail());
            // Optional claims are read by name; an absent claim yields null, so the matching
            // Person field stays null.
            p.setFirstName((String) payload.get("given_name"));
            p.setLastName((String) payload.get("family_name"));
            p.setLang((String) payload.get("locale"));
            // The Google subject id, not a display name, becomes the short name.
            p.setShortName(payload.getSubject());
            return p;
        } catch (GeneralSecurityException | IOException e) {
            LOG.warn("IdToken read error: ", e);
            // Wrapped so it can leave the method unchecked; inside readPerson it becomes the
            // Mono's error.
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // Thrown for a string that cannot be parsed as a token, which is then treated like an
            // invalid token.
            LOG.debug("unparsable token");
            return null;
        }
    }
}
