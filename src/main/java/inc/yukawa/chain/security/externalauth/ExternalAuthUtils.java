package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.security.domain.Credentials;

import org.springframework.util.StringUtils;

public class ExternalAuthUtils {

    /**
     *
     * @return <tt>true</tt> if the provider is specified i.e. this is an external auth credentials
     */
    public static boolean isExternalAuth(final Credentials credentials) {
        // Any non-blank provider marks external auth. A null or blank provider means ordinary
        // credentials.
        return StringUtils.hasText(credentials.getProvider());
    }

}
