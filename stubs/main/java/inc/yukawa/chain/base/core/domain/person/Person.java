package inc.yukawa.chain.base.core.domain.person;

/**
 * Stand-in for the base-core module's Person, which can't be had here. It holds only the
 * properties that the security code sets and reads.
 */
public class Person {

    private String email;
    private String shortName;
    private String firstName;
    private String lastName;
    private String lang;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
