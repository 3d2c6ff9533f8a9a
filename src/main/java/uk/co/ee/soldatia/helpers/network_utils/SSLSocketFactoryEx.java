/*
 * Wraps the default TLS socket factory: every createSocket overload delegates to it and then
 * passes the socket through enable. The inner factory is built once in the constructor, and the
 * cipher suites are reported unchanged from it.
 */
package uk.co.ee.soldatia.helpers.network_utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket factory on the platform's trust managers that also turns on TLS 1.1 and 1.2 where the
 * platform supports them without enabling them.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
	private final SSLSocketFactory mFactory;

	public SSLSocketFactoryEx() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key and trust managers make SSLContext.init use the installed defaults.
		context.init(null, null, new SecureRandom());
		mFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enable(mFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enable(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enable(mFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enable(mFactory.createSocket(address, port, localAddress, localPort));
	}

	private Socket enable(Socket socket) {
		// Plain sockets are returned untouched.
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
			// would throw.
			List<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
			for (String protocol : TLS_PROTOCOLS) {
				// Unsupported or already enabled names are skipped, so setEnabledProtocols gets no
				// duplicate and no name it would reject. With TLSv1 enabled and TLSv1.2 supported,
				// both TLSv1.1 and TLSv1.2 are appended.
				if (supported.contains(protocol) && !protocols.contains(protocol)) {
					protocols.add(protocol);
				}
			}
			// The protocols already enabled are kept, older ones included, and the added ones
			// follow them.
			ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}
		return socket;
	}
}
