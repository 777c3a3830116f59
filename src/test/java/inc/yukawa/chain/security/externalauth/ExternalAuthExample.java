package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.base.core.domain.person.Person;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.externalauth.config.ExternalAuthConfigBase;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * Signs in once with each token type against the sign-in stand-in, through a Spring context
 * built from ExternalAuthConfigBase the way a service builds it.
 */
public class ExternalAuthExample {

    static final String WEB_CLIENT = "web-client.example.com";
    static final String IOS_CLIENT = "ios-client.example.com";
    static final String APPLE_CLIENT_ID = "com.example.app";
    static final String TEAM_ID = "TEAM123456";
    static final String KEY_ID = "KEY1234567";

    public static void main(String[] args) throws Exception {
        SignInStandIn standIn = new SignInStandIn(TEAM_ID, KEY_ID);
        // The context is closed by try-with-resources before the finally block stops the server.
        try (AnnotationConfigApplicationContext context = context(standIn)) {
            ExternalAuthService service = context.getBean(ExternalAuthService.class);
            print(login(service, "GOOGLE_ID_TOKEN",
                    standIn.googleIdToken(IOS_CLIENT, "google-1001", "ada@example.com", "Ada", "Lovelace", "en")));
            print(login(service, "APPLE_ID_TOKEN",
                    standIn.appleIdToken(APPLE_CLIENT_ID, "apple-2002", "grace@example.com")));
            print(login(service, "APPLE_AUTH_CODE", standIn.appleAuthCode("apple-3003", "alan@example.com")));
            try {
                login(service, "GOOGLE_ID_TOKEN", "not-a-token");
            } catch (BadCredentialsException e) {
                System.out.println("rejected: " + e);
            }
        } finally {
            standIn.stop();
        }
    }

    static AnnotationConfigApplicationContext context(SignInStandIn standIn) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Binds the comma-separated audience as a list, as Spring Boot would.
        context.getBeanFactory().setConversionService(new DefaultConversionService());
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("externalAuth", Map.of(
                "chain.security.externalAuth.google.audience", WEB_CLIENT + "," + IOS_CLIENT,
                "chain.security.externalAuth.google.issuers", SignInStandIn.GOOGLE_ISSUER + ",accounts.google.com",
                "chain.security.externalAuth.apple.baseUrl", standIn.baseUrl(),
                "chain.security.externalAuth.apple.clientId", APPLE_CLIENT_ID,
                "chain.security.externalAuth.apple.keyId", KEY_ID,
                "chain.security.externalAuth.apple.teamId", TEAM_ID,
                "chain.security.externalAuth.apple.pkCert", standIn.developerKeyPem())));
        context.register(ExternalAuthConfigBase.class);
        // Beans exist only after refresh, so getBean must come after this call.
        context.refresh();
        return context;
    }

    static ExternalId login(ExternalAuthService service, String provider, String token) {
        // block waits for the Mono and rethrows its error, which is how callers see
        // BadCredentialsException directly.
        return service.login(credentials(provider, token)).block();
    }

    static Credentials credentials(String provider, String token) {
        Credentials credentials = new Credentials();
        credentials.setProvider(provider);
        credentials.setPassword(token);
        return credentials;
    }

    private static void print(ExternalId id) {
        Person person = id.person();
        System.out.printf("%s username=%s shortName=%s firstName=%s lastName=%s lang=%s%n", id.provider(),
                id.username(), person.getShortName(), person.getFirstName(), person.getLastName(), person.getLang());
    }
}
