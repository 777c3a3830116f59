package inc.yukawa.chain.security.externalauth.apple;

import java.util.List;

/**
 * Public keys published by apple for verifying id tokens
 */
public record AppleKeys(List<AppleKeys.AppleKey> keys) {

    /**
     *
     * @param kty key type
     * @param kid key identifier, matched against the key id in the token header
     * @param use intended key use
     * @param alg signing algorithm
     * @param n RSA modulus of the public key.
     * @param e RSA exponent of the public key.
     */
    public record AppleKey(
            String kty,
            String kid,
            String use,
            String alg,
            String n,
            String e
    ) {
    }

}
