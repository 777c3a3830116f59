package inc.yukawa.chain.security.externalauth.apple;

/**
 * Token response from apple
 */
public record TokenResponse(
        String access_token,
        Long expires_in,
        String id_token,
        String refresh_token,
        String token_type) {

}
