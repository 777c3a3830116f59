package inc.yukawa.chain.security.domain;

/**
 * Sign-in credentials. For external auth the provider names the token type, and the password
 * carries the id token or auth code.
 */
public class Credentials {

    private String provider;
    private String password;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
