package app.ui;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolver that keeps one address family: IPv4 when ipv4 is true, IPv6 otherwise. A googlevideo
 * link is bound to the family it was issued for, so its client must not fall back to the other.
 */
public final class NetworkOption implements HostResolver {
	public final boolean ipv4;

	public NetworkOption(boolean ipv4) {
		this.ipv4 = ipv4;
	}

	@Override
	public List resolveHost(String hostname) throws UnknownHostException {
		ArrayList<InetAddress> kept = new ArrayList<>();
		for (InetAddress a : InetAddress.getAllByName(hostname))
			if ((a instanceof Inet4Address) == ipv4)
				kept.add(a);
		if (kept.isEmpty())
			throw new UnknownHostException("no " + (ipv4 ? "IPv4" : "IPv6") + " address for " + hostname);
		return kept;
	}
}
