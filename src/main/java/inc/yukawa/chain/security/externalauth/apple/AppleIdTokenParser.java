package inc.yukawa.chain.security.externalauth.apple;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.Locator;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.ProtectedHeader;

import java.security.Key;
import java.security.PublicKey;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import reactor.core.publisher.Mono;

/**
 * Apple id token parser
 * <pre>
 *     This class is responsible for parsing and validating apple id tokens, in particular:
 *     1. signature of the key, using apple's published public keys
 *     2. audience - must be the configured client id
 *     3. issuer - must be the configured apple id
 * </pre>
 */
public class AppleIdTokenParser {


    private final Mono<JwtParser> parser;

    public AppleIdTokenParser(final String issuer,
                              final String clientId,
                              final Mono<AppleKeys> appleKeys) {
        // A fetched key set is cached for one hour. Errors and empty results are not cached, so
        // the next parse retries the fetch.
        final Mono<Locator<Key>> appleKeyLocator = appleKeys.map(this::asKeyLocator)
                .cache(token -> Duration.ofHours(1), throwable -> Duration.ZERO, () -> Duration.ZERO);
        this.parser = appleKeyLocator.map(keyLocator -> Jwts.parser().keyLocator(keyLocator)
                .requireIssuer(issuer)
                .requireAudience(clientId)
                .clockSkewSeconds(10)
                .build());
    }

    public Mono<Jws<Claims>> parse(final String idToken) {
        // An invalid signature, a wrong issuer or audience, or an expired token throws inside map
        // and arrives as an error signal.
        return parser.map(p -> p.parseSignedClaims(idToken));
    }

    private Locator<Key> asKeyLocator(final AppleKeys keys) {
        // Two keys with the same kid make toMap throw IllegalStateException.
        final Map<String, PublicKey> kidToPubKey = keys.keys().stream()
                .collect(Collectors.toMap(AppleKeys.AppleKey::kid,
                        AppleIdClient::asPublicKey));
        return new LocatorAdapter<>() {
            @Override
            protected Key locate(ProtectedHeader header) {
                // A kid that is not in the set returns null, and parsing then fails.
                return kidToPubKey.get(header.getKeyId());
            }
        };
    }

}
