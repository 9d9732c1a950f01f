/*
 * Builds a TLS context whose only trust manager passes each check on to the first X509TrustManager
 * of the platform's default TrustManagerFactory. It offers that context in two forms: as a javax
 * SSLSocketFactory, and wrapped in an Apache HttpClient that registers https. Each call to
 * getSocketFactory or getHttpsClient creates a new SSLContext and a new trust manager, and nothing
 * is cached between calls.
 */
package de.lorreza.et.base;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Trust manager for the https setting. Like ItlHostnameVerifier it delegates to the platform
 * default, so server certificates are checked as HttpsURLConnection would check them.
 */
public class ItlX509TrustManager implements X509TrustManager
{
	private X509TrustManager mDefault;

	public ItlX509TrustManager() throws Exception
	{
		// Passing a null KeyStore to init makes the factory load the platform's default trust
		// store. The loop then keeps the first X509TrustManager it returns and ignores any others.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				mDefault = (X509TrustManager) tm;
				break;
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		mDefault.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		mDefault.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return mDefault.getAcceptedIssuers();
	}

	private static SSLContext getSSLContext() throws Exception
	{
		// Null key managers mean no client certificate is offered, and a null SecureRandom lets
		// the provider choose its default source.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new ItlX509TrustManager() }, null);
		return ctx;
	}

	/**
	 * Socket factory for HttpsURLConnection.
	 */
	public static SSLSocketFactory getSocketFactory() throws Exception
	{
		return getSSLContext().getSocketFactory();
	}

	/**
	 * HttpClient for the POST requests, with https over this trust manager. The request URLs
	 * carry their port.
	 */
	public static HttpClient getHttpsClient(HttpParams params) throws Exception
	{
		// The Apache SSLSocketFactory wraps the javax factory, so connections from the HttpClient
		// get the same trust checks. 443 is only the scheme's default port, used when a URL names
		// none.
		org.apache.http.conn.ssl.SSLSocketFactory sf = new org.apache.http.conn.ssl.SSLSocketFactory(getSocketFactory());
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", sf, 443));
		return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
	}
}
