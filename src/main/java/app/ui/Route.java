/*
 * Value object naming one connection target by address, proxy and resolved socket address.
 * Equality covers all three fields, and the string form shows only the socket address.
 */
package app.ui;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        NullChecks.checkNotNullParameter(socketAddress, "socketAddress");
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof Route)
                && NullChecks.areEqual(((Route) other).address, this.address)
                && NullChecks.areEqual(((Route) other).proxy, this.proxy)
                && NullChecks.areEqual(((Route) other).socketAddress, this.socketAddress);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash, ((17*31 + address)*31 + proxy)*31 + socketAddress, with 527
        // being 17*31.
        return this.socketAddress.hashCode()
                + (this.proxy.hashCode() + (this.address.hashCode() + 527) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Route{" + this.socketAddress + "}";
    }
}
