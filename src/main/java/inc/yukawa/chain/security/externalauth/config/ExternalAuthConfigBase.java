/*
 * Spring bean definitions for external sign-in: an ExternalAuthService that combines a Google and
 * an Apple ID-token service, each built from application properties. The Apple side is a chain in
 * which an AppleIdClient with its own JSON WebClient is created first and then injected into
 * AppleIdTokenService. Properties with a null default stay null when unset, while the two Apple
 * URLs fall back to the Apple ID host.
 */
package inc.yukawa.chain.security.externalauth.config;

import inc.yukawa.chain.security.externalauth.ExternalAuthService;
import inc.yukawa.chain.security.externalauth.apple.AppleIdClient;
import inc.yukawa.chain.security.externalauth.apple.AppleIdTokenService;
import inc.yukawa.chain.security.externalauth.google.GoogleIdTokenService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

public class ExternalAuthConfigBase
{
    private static final Logger LOG = LoggerFactory.getLogger(ExternalAuthConfigBase.class);

    /**
     * Google audience and issuer lists, handed to GoogleIdTokenService; both are null when the
     * properties are absent.
     */
    @Value("${chain.security.externalAuth.google.audience:#{null}}")
    private List<String> audience;
    @Value("${chain.security.externalAuth.google.issuers:#{null}}")
    private List<String> issuers;

    @Value("${chain.security.externalAuth.apple.baseUrl:https://appleid.apple.com}")
    private String appleAuthBaseUrl;

    /**
     * Apple client credentials, passed unchanged to the AppleIdClient constructor; each is null if
     * its property is unset.
     */
    @Value("${chain.security.externalAuth.apple.clientId:#{null}}")
    private String clientId;
    @Value("${chain.security.externalAuth.apple.keyId:#{null}}")
    private String keyId;
    @Value("${chain.security.externalAuth.apple.teamId:#{null}}")
    private String teamId;
    @Value("${chain.security.externalAuth.apple.pkCert:#{null}}")
    private String pkCert;
    @Value("${chain.security.externalAuth.apple.appleId:https://appleid.apple.com}")
    private String appleId;
    @Value("${chain.security.externalAuth.apple.redirectUrl:#{null}}")
    private String redirectUrl;

    /**
     * Both token services are optional, so if either bean is missing from the context the service
     * is created with null in its place.
     */
    @Bean
    public ExternalAuthService externalAuthService(
            @Autowired(required = false)GoogleIdTokenService googleIdTokenService,
            @Autowired(required = false)AppleIdTokenService appleIdTokenService)
    {
        LOG.info("ExternalAuthService is enabled");
        return new ExternalAuthService(googleIdTokenService, appleIdTokenService);
    }


    @Bean
    public GoogleIdTokenService googleIdTokenService() {
        LOG.info("GoogleIdTokenService is enabled");
        // The values come from the externalAuth.google properties above; the @Value keys on the
        // constructor's own parameters are not read, because the object is created with new.
        return new GoogleIdTokenService(audience, issuers);
    }

    @Bean
    public AppleIdTokenService appleIdTokenService(AppleIdClient appleIdClient) {
        LOG.info("AppleIdTokenService is enabled");
        return new AppleIdTokenService(appleIdClient);
    }

    @Bean
    public AppleIdClient appleIdClient() {
        // Every request from this client goes to the configured Apple base URL and by default
        // sends and accepts JSON.
        WebClient webClient = WebClient.builder()
                .baseUrl(appleAuthBaseUrl)
                .defaultHeaders(header -> header.setAccept(List.of(MediaType.APPLICATION_JSON)))
                .defaultHeaders(header -> header.setContentType(MediaType.APPLICATION_JSON))
                .build();

        return new AppleIdClient(webClient, clientId, keyId, teamId, pkCert, appleId, redirectUrl);
    }

}
