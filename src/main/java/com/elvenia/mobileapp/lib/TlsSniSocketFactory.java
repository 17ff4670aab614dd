package com.elvenia.mobileapp.lib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of WebService's Apache client: TLS from the platform's default
 * SSLSocketFactory, sending the server's host name (not an IP address) as SNI and checking that
 * the server certificate is for that host.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory m_Factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	// a plain socket; connectSocket layers TLS over it once it is connected
	@Override
	public Socket createSocket() throws IOException {
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket plain = (sock != null) ? sock : createSocket();
		if (localAddress != null || localPort > 0)
			plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return createSocket(plain, host, port, true);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ssl = (SSLSocket) m_Factory.createSocket(socket, host, port, autoClose);
		SSLParameters params = ssl.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		if (!host.matches(MviewConstant.IPADDRESS_PATTERN) && host.indexOf(':') < 0)
			params.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(host)));
		ssl.setSSLParameters(params);
		ssl.startHandshake();
		return ssl;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}
}
