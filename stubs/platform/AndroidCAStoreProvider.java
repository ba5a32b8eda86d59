/*
 * Stand-in for the device's system CA store, which the Android platform serves as the KeyStore
 * type "AndroidCAStore". This read-only provider serves this machine's JDK trust store
 * (lib/security/cacerts under java.home), each certificate under "system:" and its alias there.
 * The start and the tests install it with Security.addProvider, as the device's platform would.
 */
package platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidCAStoreProvider extends Provider {
	public AndroidCAStoreProvider() {
		super("AndroidCAStoreStandIn", "1.0", "Stand-in for the device's AndroidCAStore");
		put("KeyStore.AndroidCAStore", Store.class.getName());
	}

	public static final class Store extends KeyStoreSpi {
		private final Map<String, Certificate> certificates = new LinkedHashMap<>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			try {
				KeyStore trustStore = KeyStore.getInstance(
						new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
				for (String alias : Collections.list(trustStore.aliases())) {
					// Device aliases are "system:" plus a hashed certificate file name, and
					// user-added certificates appear under "user:". Here the aliases reuse the
					// JDK's names, and no user entries exist.
					certificates.put("system:" + alias, trustStore.getCertificate(alias));
				}
			} catch (GeneralSecurityException error) {
				throw new IOException(error);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(certificates.keySet());
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return certificates.get(alias);
		}

		@Override public Key engineGetKey(String alias, char[] password) { throw readOnly(); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { throw readOnly(); }
		@Override public Date engineGetCreationDate(String alias) { throw readOnly(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw readOnly(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw readOnly(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw readOnly(); }
		@Override public void engineDeleteEntry(String alias) { throw readOnly(); }
		/**
		 * Here containsAlias, size and the entry-type checks throw, while the device's
		 * AndroidCAStore answers them.
		 */
		@Override public boolean engineContainsAlias(String alias) { throw readOnly(); }
		@Override public int engineSize() { throw readOnly(); }
		@Override public boolean engineIsKeyEntry(String alias) { throw readOnly(); }
		@Override public boolean engineIsCertificateEntry(String alias) { throw readOnly(); }
		@Override public String engineGetCertificateAlias(Certificate cert) { throw readOnly(); }
		@Override public void engineStore(OutputStream stream, char[] password) { throw readOnly(); }

		/** The store is read-only, and none of the members above that throw this is called. */
		private static UnsupportedOperationException readOnly() {
			return new UnsupportedOperationException();
		}
	}
}
