package ib.frame.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderUtil {

	/**
	 * Registers the BouncyCastle provider ("BC") once; later calls do nothing.
	 */
	public static void addProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			// Added last in priority order, so BC serves requests that name it, or algorithms no
			// earlier provider has.
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
