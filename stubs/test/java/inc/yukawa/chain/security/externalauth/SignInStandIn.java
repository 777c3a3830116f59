/*
 * Stand-in for Google's and Apple's sign-in servers, which can't be reached here. It serves on
 * 127.0.0.1 with its own RSA key: Google's certificates (/oauth2/v1/certs), Apple's key set
 * (/auth/keys) and Apple's code exchange (/auth/token), which checks the client secret against
 * the app developer's EC key. googleIdToken, appleIdToken and appleAuthCode stand for what a
 * user's device gets from Google or Apple. In this JVM, requests to www.googleapis.com go to it.
 */
package inc.yukawa.chain.security.externalauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SignInStandIn {

    public static final String GOOGLE_ISSUER = "https://accounts.google.com";
    public static final String APPLE_ISSUER = "https://appleid.apple.com";
    private static volatile int googleRedirectPort;

    private final ObjectMapper json = new ObjectMapper();
    private final KeyPair signingKey = Jwts.SIG.RS256.keyPair().build();
    private final String signingKeyId = UUID.randomUUID().toString();
    private final KeyPair developerKey = Jwts.SIG.ES256.keyPair().build();
    private final String teamId;
    private final String developerKeyId;
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SignInStandIn(String teamId, String developerKeyId) throws Exception {
        this.teamId = teamId;
        this.developerKeyId = developerKeyId;
        X500Name name = new X500Name("CN=sign-in stand-in");
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                Date.from(Instant.now().minus(Duration.ofDays(1))), Date.from(Instant.now().plus(Duration.ofDays(1))),
                name, signingKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey.getPrivate()))
                .getEncoded();
        RSAPublicKey publicKey = (RSAPublicKey) signingKey.getPublic();
        Map<String, String> appleKey = Map.of("kty", "RSA", "kid", signingKeyId, "use", "sig", "alg", "RS256",
                "n", base64Unsigned(publicKey.getModulus()), "e", base64Unsigned(publicKey.getPublicExponent()));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves one certificate under one key id for the whole run, whereas Google's endpoint can
        // list several keys and changes them over time.
        server.createContext("/oauth2/v1/certs", exchange ->
                reply(exchange, 200, Map.of(signingKeyId, pem("CERTIFICATE", certificate))));
        server.createContext("/auth/keys", exchange -> reply(exchange, 200, Map.of("keys", List.of(appleKey))));
        server.createContext("/auth/token", this::exchangeCode);
        server.start();
        redirectGoogle(server.getAddress().getPort());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The app developer's EC key as PKCS#8 PEM, the form the pkCert property takes.
     */
    public String developerKeyPem() {
        return pem("PRIVATE KEY", developerKey.getPrivate().getEncoded());
    }

    /**
     * A token builder that signs with this server's key and key id, valid for five minutes.
     */
    public JwtBuilder token(String issuer, String audience, String subject, String email) {
        Instant now = Instant.now();
        return Jwts.builder()
                .header().keyId(signingKeyId).and()
                .issuer(issuer)
                .audience().single(audience)
                .subject(subject)
                .claim("email", email)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(300)))
                .signWith(signingKey.getPrivate());
    }

    public String googleIdToken(String audience, String subject, String email,
                                String givenName, String familyName, String locale) {
        return token(GOOGLE_ISSUER, audience, subject, email)
                .claim("given_name", givenName)
                .claim("family_name", familyName)
                .claim("locale", locale)
                .compact();
    }

    public String appleIdToken(String clientId, String subject, String email) {
        return token(APPLE_ISSUER, clientId, subject, email).compact();
    }

    public String appleAuthCode(String subject, String email) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {subject, email});
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    public static String base64Unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void exchangeCode(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String clientId = form.get("client_id");
        try {
            Jws<Claims> secret = Jwts.parser()
                    .verifyWith(developerKey.getPublic())
                    .requireIssuer(teamId)
                    .requireSubject(clientId)
                    .requireAudience(APPLE_ISSUER)
                    .build()
                    .parseSignedClaims(form.get("client_secret"));
            if (!developerKeyId.equals(secret.getHeader().getKeyId())) {
                throw new JwtException("unknown key id " + secret.getHeader().getKeyId());
            }
        } catch (JwtException | IllegalArgumentException e) {
            reply(exchange, 400, Map.of("error", "invalid_client"));
            return;
        }
        // Every grant type other than authorization_code is refused here, while Apple's endpoint
        // also accepts refresh_token to renew tokens.
        if (!"authorization_code".equals(form.get("grant_type"))) {
            reply(exchange, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        // A code stays valid here until its first use, with no time limit, whereas Apple's codes
        // also expire after a few minutes.
        String[] user = form.containsKey("code") ? codes.remove(form.get("code")) : null;
        if (user == null) {
            reply(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        // The reply's ID token holds only issuer, audience, subject, email and its two times,
        // whereas Apple's carries further claims such as email_verified.
        reply(exchange, 200, Map.of(
                "access_token", UUID.randomUUID().toString(),
                "expires_in", 3600,
                "id_token", appleIdToken(clientId, user[0], user[1]),
                "refresh_token", UUID.randomUUID().toString(),
                "token_type", "Bearer"));
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /**
     * Google's verifier has its certificate address built in, so this JVM's requests to
     * www.googleapis.com are sent to the stand-in last started. The factory can be set once per JVM.
     */
    private static synchronized void redirectGoogle(int port) {
        boolean first = googleRedirectPort == 0;
        googleRedirectPort = port;
        if (first) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"www.googleapis.com".equals(url.getHost())) {
                        throw new IOException("only www.googleapis.com is served in this JVM: " + url);
                    }
                    return new URL("http", "127.0.0.1", googleRedirectPort, url.getFile()).openConnection();
                }
            });
        }
    }
}
