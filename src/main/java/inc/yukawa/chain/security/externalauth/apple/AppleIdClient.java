/*
 * Talks to Apple's token endpoints over the supplied WebClient. getAuthToken exchanges an auth
 * code for a TokenResponse, authenticating with a short-lived JWT client secret signed by the EC
 * private key parsed at construction; getIdToken keeps only its id_token. getAppleKeys fetches the
 * published RSA keys, which AppleIdTokenParser turns into public keys through asPublicKey to
 * verify tokens for parseIdToken.
 */
package inc.yukawa.chain.security.externalauth.apple;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * An Apple auth code client to exchange an apple auth code for an apple id token
 */
public class AppleIdClient {

    private static final Logger LOG = LoggerFactory.getLogger(AppleIdClient.class);

    private final WebClient webClient;
    private final String clientId;
    private final String keyId;
    private final String teamId;
    private final String appleId;
    private final String redirectUrl;
    private final PrivateKey pKey;
    private final AppleIdTokenParser appleIdTokenParser;

    public AppleIdClient(final WebClient webClient,
                         final String clientId,
                         final String keyId,
                         final String teamId,
                         final String pkCert,
                         final String appleId,
                         final String redirectUrl) {
        this.webClient = webClient;
        this.clientId = clientId;
        this.keyId = keyId;
        this.teamId = teamId;
        this.appleId = appleId;
        this.redirectUrl = redirectUrl;
        // The private key is parsed eagerly, so a malformed key fails construction rather than the
        // first login.
        this.pKey = generatePrivateKey(pkCert);
        // getAppleKeys only builds a request here; the keys are fetched when a parse is first
        // subscribed, then cached by the parser for an hour.
        this.appleIdTokenParser = new AppleIdTokenParser(appleId, clientId, getAppleKeys());
    }

    public Mono<Jws<Claims>> parseIdToken(String idToken) {
        return this.appleIdTokenParser.parse(idToken);
    }

    public Mono<String> getIdToken(final String authCode) {
        return getAuthToken(authCode).map(TokenResponse::id_token);
    }

    public Mono<TokenResponse> getAuthToken(final String authCode) {
        // A fresh client secret is signed for every exchange.
        final var token = generateVerificationToken();
        var formParams = new LinkedMultiValueMap<String, String>();
        formParams.add("client_id", clientId);
        formParams.add("client_secret", token);
        formParams.add("grant_type", "authorization_code");
        formParams.add("code", authCode);
        // redirect_uri is sent only when one is configured; a null or blank value leaves it out.
        if (StringUtils.hasText(redirectUrl)) {
            formParams.add("redirect_uri", redirectUrl);
        }
        // The path is relative to the WebClient's base URL. retrieve turns an error status into
        // WebClientResponseException, which is logged with its body and still propagated.
        return webClient.post()
                .uri("/auth/token")
                .headers(header -> {
                    header.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                })
                .body(BodyInserters.fromFormData(formParams))
                .retrieve()
                .bodyToMono(TokenResponse.class)
                .doOnNext(t -> LOG.debug("Got new token response which expires in {}", t.expires_in()))
                .doOnError(WebClientResponseException.class, e -> LOG.warn("Error response --> code: {} --> body: {}",
                        e.getStatusCode(),
                        e.getResponseBodyAsString()));
    }

    public Mono<AppleKeys> getAppleKeys() {
        return webClient.get()
                .uri("/auth/keys")
                .retrieve()
                .bodyToMono(AppleKeys.class)
                .doOnNext(r -> LOG.debug("Got apple keys response {}", r))
                .doOnError(WebClientResponseException.class, e -> LOG.warn("Error response --> code: {} --> body: {}",
                        e.getStatusCode(),
                        e.getResponseBodyAsString()));
    }

    private String generateVerificationToken() {
        // The JWT carries the key id in its header, the team id as issuer, the apple id as
        // audience and the client id as subject; issued at time T, it expires at T plus 300
        // seconds.
        return Jwts.builder()
                .header()
                .keyId(keyId)
                .and()
                .issuer(teamId)
                .audience()
                .add(appleId)
                .and()
                .subject(clientId)
                .expiration(Date.from(Instant.now().plusSeconds(300)))
                .issuedAt(Date.from(Instant.now()))
                .signWith(pKey)
                .compact();
    }

    public static PrivateKey generatePrivateKey(String pkCert) {
        try {
            // Keeps only the text between the BEGIN and END marker lines, e.g. a PEM with body
            // lines ABC and DEF yields those lines, which the next step joins into ABCDEF; input
            // without markers passes through unchanged.
            var parse = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
            String encoded = parse.matcher(pkCert).replaceFirst("$1");
            encoded = encoded.replaceAll("\\s", "");
            KeyFactory kf = KeyFactory.getInstance("EC");
            // The decoded bytes must be PKCS#8 EC key material; otherwise InvalidKeySpecException
            // is rethrown as IllegalStateException.
            return kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PublicKey asPublicKey(final AppleKeys.AppleKey key) {
        // Modulus and exponent arrive as unsigned base64url bytes; signum 1 keeps a leading high
        // bit from making the number negative, e.g. the single byte 0x80 reads as 128, not -128.
        BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.n()));
        BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.e()));
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            KeySpec publicKeySpec = new RSAPublicKeySpec(n, e);
            return keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException|InvalidKeySpecException ex) {
            LOG.warn("Unable to parse apple public key: {}", key, ex);
            throw new IllegalStateException(ex);
        }

    }
}
