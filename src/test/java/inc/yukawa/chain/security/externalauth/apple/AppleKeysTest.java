/*
 * Tests AppleIdClient's key decoding and AppleIdTokenParser's key caching with a fresh RSA key
 * pair published as one JWK with kid key-1. The parser test counts subscriptions to the key
 * source: the first fails, and later ones succeed.
 */
package inc.yukawa.chain.security.externalauth.apple;

import static inc.yukawa.chain.security.externalauth.SignInStandIn.base64Unsigned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Jwts;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class AppleKeysTest {

    private final KeyPair rsa = Jwts.SIG.RS256.keyPair().build();
    private final RSAPublicKey publicKey = (RSAPublicKey) rsa.getPublic();
    private final AppleKeys.AppleKey appleKey = new AppleKeys.AppleKey("RSA", "key-1", "sig", "RS256",
            base64Unsigned(publicKey.getModulus()), base64Unsigned(publicKey.getPublicExponent()));

    @Test
    void generatePrivateKeyReadsBareBase64() {
        PrivateKey key = Jwts.SIG.ES256.keyPair().build().getPrivate();
        // The key is given as bare base64 of its PKCS#8 bytes, with no PEM header or footer lines.
        assertEquals(key, AppleIdClient.generatePrivateKey(Base64.getEncoder().encodeToString(key.getEncoded())));
    }

    @Test
    void asPublicKeyKeepsHighModulusPositive() {
        // The first modulus byte has its top bit set, 0x80 or above, which signed decoding would
        // read as negative; equality with the original key shows asPublicKey reads it as unsigned.
        assertTrue((Base64.getUrlDecoder().decode(appleKey.n())[0] & 0xff) >= 0x80);
        assertEquals(publicKey, AppleIdClient.asPublicKey(appleKey));
    }

    @Test
    void parserFetchesKeysOnceButRetriesFailedFetch() {
        AtomicInteger fetches = new AtomicInteger();
        AppleIdTokenParser parser = new AppleIdTokenParser("issuer", "client", Mono.defer(() ->
                fetches.incrementAndGet() == 1 ? Mono.error(new IllegalStateException("keys unavailable"))
                        : Mono.just(new AppleKeys(List.of(appleKey)))));
        String idToken = Jwts.builder().header().keyId("key-1").and()
                .issuer("issuer").audience().single("client")
                .expiration(Date.from(Instant.now().plusSeconds(60)))
                .signWith(rsa.getPrivate()).compact();

        // The failed first fetch is not cached: the second parse fetches again and succeeds, and
        // the third reuses those keys, leaving the count at two.
        assertThrows(IllegalStateException.class, () -> parser.parse(idToken).block());
        parser.parse(idToken).block();
        parser.parse(idToken).block();
        assertEquals(2, fetches.get());
    }
}
