/*
 * Carries host, URL, port and timeout for one connection, set through four setters, with no
 * getters in the class.
 */
package cn.galvevio.mb;

/**
 * Where and how to reach one host.
 */
public class ConnectionParam {

	private String host;
	private String url;
	private int port;
	private int timeout;

	public void setHost(String host) {
		this.host = host;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
