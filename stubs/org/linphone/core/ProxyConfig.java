// Stand-in for the Linphone library: a registration's proxy configuration.
package org.linphone.core;

public class ProxyConfig {
    private final Address identity;

    public ProxyConfig(Address identity) {
        this.identity = identity;
    }

    public Address getIdentityAddress() {
        return identity;
    }
}
