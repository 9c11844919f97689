/*
 * Builds a list of trust managers and a hostname verifier, then checks server certificate chains
 * against them for native callers. load fills the static fields with a manager backed by the
 * platform's default store and, when the asset folder holds files, a second manager over a key
 * store of those bundled certificates. parse turns DER-encoded byte arrays into X509Certificate
 * objects. verify checks the leaf certificate against the host name, then accepts the chain as
 * soon as any manager trusts it. The fields are static, so load must have run before verify can
 * succeed; until then verify returns false.
 */
package cz.dorvezo.libsoftphone.internal;

import android.net.http.X509TrustManagerExtensions;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.service.AssetService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * This class provides an easy way for C++ to validate certificates, using the system trust store
 * and any custom CAs bundled in the assets.
 */
final class CertificatesVerifier {

	public static final String X509 = "X509";
	public static final String RSA = "RSA";

	public static final String ASSETS_PATH = "ca-certificates";

	private static final Log LOG = new Log(CertificatesVerifier.class);

	protected static X509TrustManagerExtensions[] mManagers;
	protected static X509HostnameVerifier mHostnameVerifier;

	@JNI
	public CertificatesVerifier() {
	}

	@JNI
	private void load() {
		try {
			LOG.info("Initializing...");
			var managers = new ArrayList<X509TrustManagerExtensions>();
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(X509);
			// Passing a null key store makes the factory use the platform's default trust anchors.
			managers.add(createManager(trustManagerFactory, null)); // root CAs from Android
			AssetService assets = SDKServices.get(AssetService.class);
			String[] resources = assets.list(ASSETS_PATH);
			if (resources != null && resources.length != 0) {
				LOG.info("Loading custom CAs");
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty store that holds only the bundled entries
				// added below.
				keyStore.load(null, null);
				CertificateFactory cf = CertificateFactory.getInstance(X509);

				// Each entry's alias is the file name minus its last four characters, so
				// "root.pem" is stored as "root".
				for (String resource : resources) {
					//trim file extension
					String alias = resource.substring(0, resource.length() - ".pem".length());
					LOG.debug(".. %s", alias);
					Certificate cert = cf.generateCertificate(assets.open(ASSETS_PATH + "/" + resource));
					keyStore.setCertificateEntry(alias, cert);
				}
				// The same factory is re-initialised with the custom store, giving a manager that
				// trusts only the bundled certificates.
				managers.add(createManager(trustManagerFactory, keyStore)); // our own CAs
			}
			mManagers = managers.toArray(new X509TrustManagerExtensions[managers.size()]);
			mHostnameVerifier = new BrowserCompatHostnameVerifier();
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Returns the first X509TrustManager the factory yields, wrapped for host-aware checks, or
	 * null if it yields none.
	 */
	private static X509TrustManagerExtensions createManager(TrustManagerFactory factory, KeyStore store) {
		try {
			// in case we've already been inited, reinit, the caller is responsible to pass a fully consistent keystore
			factory.init(store);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return new X509TrustManagerExtensions((X509TrustManager) trustManager);
				}
			}
			return null;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Returns a CertificateException as a value rather than throwing it, so verify can try the
	 * next manager and log every rejection; any other Throwable is wrapped and rethrown.
	 */
	private static Throwable doVerify(X509Certificate[] chain, X509TrustManagerExtensions manager, String domain) {
		try {
			manager.checkServerTrusted(chain, RSA, domain);
			return null;
		} catch (CertificateException ok) {
			return ok;
		} catch (Throwable t) {
			//this should never have happened
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Keeps the input order, so two DER entries give a two-element chain. If any entry fails to
	 * parse, the whole result is null.
	 */
	@JNI
	public X509Certificate[] parse(byte[][] chainDER) {
		int length = chainDER.length;
		X509Certificate[] chain = new X509Certificate[length];
		try {
			CertificateFactory cf = CertificateFactory.getInstance(X509);
			for (int i = 0; i < length; i++) {
				chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chainDER[i]));
			}
			return chain;
		} catch (Throwable t) {
			//this should never have happened
			t.printStackTrace();
			return null;
		}

	}

	@JNI
	public boolean verify(String domain, X509Certificate[] chain) {
		if (mManagers == null || mManagers.length == 0) {
			LOG.error("No trust manager, cannot verify");
			return false;
		}
		try {
			//checkServerTrusted doesn't perform the hostname verification
			mHostnameVerifier.verify(domain, chain[0]);
		} catch (SSLException e) {
			LOG.error("Hostname verification failed for %s", domain);
			LOG.info(e);
			return false;
		}
		Throwable[] errors = new Throwable[mManagers.length];
		// Managers are tried in list order. For example, a chain issued by a bundled CA fails the
		// platform manager but passes the second one, so the result is true.
		for (int i = 0; i < mManagers.length; i++) {
			errors[i] = doVerify(chain, mManagers[i], domain);
			if (errors[i] == null) {
				LOG.info("Certificate verified for %s", domain);
				return true;
			}
		}
		LOG.error("Certificate verification failed for %s", domain);
		for (int i = 0; i < mManagers.length; i++) {
			LOG.info("manager #%d:\n%s", i, errors[i]);
		}
		return false;
	}
}
