package app.ui;

import java.net.UnknownHostException;
import java.util.List;

/** Turns a host name into the InetAddress list a client connects to (okhttp's Dns). */
public interface HostResolver {
	List resolveHost(String hostname) throws UnknownHostException;
}
