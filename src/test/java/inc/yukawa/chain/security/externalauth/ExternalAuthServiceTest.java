package inc.yukawa.chain.security.externalauth;

import static inc.yukawa.chain.security.externalauth.ExternalAuthExample.APPLE_CLIENT_ID;
import static inc.yukawa.chain.security.externalauth.ExternalAuthExample.IOS_CLIENT;
import static inc.yukawa.chain.security.externalauth.ExternalAuthExample.credentials;
import static inc.yukawa.chain.security.externalauth.ExternalAuthExample.login;
import static inc.yukawa.chain.security.externalauth.SignInStandIn.APPLE_ISSUER;
import static inc.yukawa.chain.security.externalauth.SignInStandIn.GOOGLE_ISSUER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.externalauth.apple.AppleIdClient;
import inc.yukawa.chain.security.externalauth.google.GoogleIdTokenService;

import io.jsonwebtoken.Jwts;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

class ExternalAuthServiceTest {

    private static SignInStandIn standIn;
    private static AnnotationConfigApplicationContext context;
    private static ExternalAuthService service;

    @BeforeAll
    static void start() throws Exception {
        standIn = new SignInStandIn(ExternalAuthExample.TEAM_ID, ExternalAuthExample.KEY_ID);
        context = ExternalAuthExample.context(standIn);
        service = context.getBean(ExternalAuthService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        standIn.stop();
    }

    @Test
    void googleSignIn() {
        // IOS_CLIENT is the second entry of the configured audience list, so this also shows that
        // a token for a later audience passes.
        ExternalId id = login(service, "GOOGLE_ID_TOKEN",
                standIn.googleIdToken(IOS_CLIENT, "google-1", "ada@example.com", "Ada", "Lovelace", "en"));
        Person person = id.person();
        // The username is the email claim, and the person's shortName is the token subject.
        assertEquals(List.of("GOOGLE_ID_TOKEN", "ada@example.com"), List.of(id.provider(), id.username()));
        assertEquals(List.of("google-1", "Ada", "Lovelace", "en"),
                List.of(person.getShortName(), person.getFirstName(), person.getLastName(), person.getLang()));
    }

    @Test
    void appleIdTokenSignIn() {
        ExternalId id = login(service, "APPLE_ID_TOKEN",
                standIn.appleIdToken(APPLE_CLIENT_ID, "apple-1", "grace@example.com"));
        assertEquals(List.of("APPLE_ID_TOKEN", "grace@example.com", "apple-1"),
                List.of(id.provider(), id.username(), id.person().getShortName()));
    }

    @Test
    void appleAuthCodeSignInAndCodeIsUsedOnce() {
        String code = standIn.appleAuthCode("apple-2", "alan@example.com");
        ExternalId id = login(service, "APPLE_AUTH_CODE", code);
        // The provider comes back as APPLE_ID_TOKEN, not the APPLE_AUTH_CODE that was sent, and
        // the returned idToken parses back to the code's subject.
        assertEquals(List.of("APPLE_ID_TOKEN", "alan@example.com"), List.of(id.provider(), id.username()));
        assertEquals("apple-2",
                context.getBean(AppleIdClient.class).parseIdToken(id.idToken()).block().getPayload().getSubject());

        WebClientResponseException used = assertThrows(WebClientResponseException.class,
                () -> login(service, "APPLE_AUTH_CODE", code));
        assertEquals(400, used.getStatusCode().value());
        assertTrue(used.getResponseBodyAsString().contains("invalid_grant"));
    }

    @Test
    void obtainIdTokenGivesTheVerifiedIdToken() {
        String idToken = standIn.appleIdToken(APPLE_CLIENT_ID, "apple-3", "edsger@example.com");
        // For an APPLE_ID_TOKEN the obtained token is the very string that was sent.
        assertEquals(idToken, service.obtainIdToken(credentials("APPLE_ID_TOKEN", idToken)).block());
    }

    @Test
    void readsPersonAndUsernameFromToken() {
        String idToken = standIn.googleIdToken(IOS_CLIENT, "google-2", "alan@example.com", "Alan", "Kay", "de");
        Person person = service.readPerson(idToken, "GOOGLE_ID_TOKEN").block();
        assertEquals(List.of("alan@example.com", "google-2", "Kay"),
                List.of(person.getEmail(), person.getShortName(), person.getLastName()));
        assertEquals("alan@example.com", service.readUsername(idToken, "GOOGLE_ID_TOKEN").block());
        assertEquals("alan@example.com", context.getBean(GoogleIdTokenService.class).readEmail(idToken).block());
    }

    @Test
    void isExternalAuthWhenProviderIsSet() {
        // A provider with text counts as external auth; null and a single space do not.
        assertTrue(ExternalAuthUtils.isExternalAuth(credentials("GOOGLE_ID_TOKEN", "token")));
        assertFalse(ExternalAuthUtils.isExternalAuth(credentials(null, "secret")));
        assertFalse(ExternalAuthUtils.isExternalAuth(credentials(" ", "secret")));
    }

    static Stream<Arguments> badTokens() {
        PrivateKey otherKey = Jwts.SIG.RS256.keyPair().build().getPrivate();
        // Used as both issuedAt and expiration, an hour back, to give tokens that have already
        // expired.
        Date past = Date.from(Instant.now().minusSeconds(3600));
        // Per provider: wrong signature, wrong audience, the other provider's issuer, expired, and
        // not a JWT at all; Apple also gets an unknown key id, and an unknown provider gets a
        // valid Apple token.
        return Stream.of(
                Arguments.of("GOOGLE_ID_TOKEN", standIn.token(GOOGLE_ISSUER, IOS_CLIENT, "g", "e").signWith(otherKey).compact()),
                Arguments.of("GOOGLE_ID_TOKEN", standIn.token(GOOGLE_ISSUER, "other-client", "g", "e").compact()),
                Arguments.of("GOOGLE_ID_TOKEN", standIn.token(APPLE_ISSUER, IOS_CLIENT, "g", "e").compact()),
                Arguments.of("GOOGLE_ID_TOKEN", standIn.token(GOOGLE_ISSUER, IOS_CLIENT, "g", "e")
                        .issuedAt(past).expiration(past).compact()),
                Arguments.of("GOOGLE_ID_TOKEN", "garbage"),
                Arguments.of("APPLE_ID_TOKEN", standIn.token(APPLE_ISSUER, APPLE_CLIENT_ID, "a", "e").signWith(otherKey).compact()),
                Arguments.of("APPLE_ID_TOKEN", standIn.token(APPLE_ISSUER, "other.app", "a", "e").compact()),
                Arguments.of("APPLE_ID_TOKEN", standIn.token(GOOGLE_ISSUER, APPLE_CLIENT_ID, "a", "e").compact()),
                Arguments.of("APPLE_ID_TOKEN", standIn.token(APPLE_ISSUER, APPLE_CLIENT_ID, "a", "e")
                        .issuedAt(past).expiration(past).compact()),
                Arguments.of("APPLE_ID_TOKEN", standIn.token(APPLE_ISSUER, APPLE_CLIENT_ID, "a", "e")
                        .header().keyId("unknown").and().compact()),
                Arguments.of("APPLE_ID_TOKEN", "garbage"),
                Arguments.of("FACEBOOK_TOKEN", standIn.appleIdToken(APPLE_CLIENT_ID, "a", "e")));
    }

    @ParameterizedTest
    @MethodSource("badTokens")
    void rejectsBadTokens(String provider, String token) {
        // Every case must end in BadCredentialsException, not in another exception type.
        assertThrows(BadCredentialsException.class, () -> login(service, provider, token));
    }

    @Test
    void rejectsProviderWithoutServiceAndBlankPassword() {
        // Built with null in place of the Apple part, so an Apple token finds no service and is
        // rejected as bad credentials.
        ExternalAuthService googleOnly = new ExternalAuthService(context.getBean(GoogleIdTokenService.class), null);
        String appleToken = standIn.appleIdToken(APPLE_CLIENT_ID, "apple-5", "grace@example.com");
        assertThrows(BadCredentialsException.class, () -> login(googleOnly, "APPLE_ID_TOKEN", appleToken));
        // A blank password is refused with IllegalArgumentException rather than
        // BadCredentialsException.
        assertThrows(IllegalArgumentException.class, () -> login(service, "APPLE_ID_TOKEN", " "));
    }

    @Test
    void appleTokenWithoutEmailFails() {
        // Passing null as the email leaves the token without an email claim, and login then ends
        // in NullPointerException.
        String idToken = standIn.appleIdToken(APPLE_CLIENT_ID, "apple-6", null);
        assertThrows(NullPointerException.class, () -> login(service, "APPLE_ID_TOKEN", idToken));
    }
}
