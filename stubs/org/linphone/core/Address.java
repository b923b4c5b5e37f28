// Stand-in for the Linphone library: a SIP address.
package org.linphone.core;

public class Address {
    private final String username;
    private final String uri;

    public Address(String username, String uri) {
        this.username = username;
        this.uri = uri;
    }

    public String getUsername() {
        return username;
    }

    public String asStringUriOnly() {
        return uri;
    }
}
