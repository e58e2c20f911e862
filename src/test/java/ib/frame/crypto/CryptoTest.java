/*
 * Round-trips AES with both key lengths, reusing one cipher object for every message. It then
 * checks a digital envelope: the server's private key recovers the session key, and the client's
 * public key recovers the signed plain text.
 */
package ib.frame.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void aesRoundTripReusesInstance() throws Exception {
		byte[][] keys = { "0123456789abcdef".getBytes(), "0123456789abcdef0123456789abcdef".getBytes() };
		byte[][] plains = { "a".getBytes(), "exactly 16 bytes".getBytes(), "some longer body text of 33 bytes".getBytes() };
		for (byte[] key : keys) {
			// A 32-byte key encrypts through IBSymmAES256Cipher, but decryption always uses
			// IBSymmAESCipher.
			IBSymmAESCipher enc = key.length == 32 ? new IBSymmAES256Cipher() : new IBSymmAESCipher();
			IBSymmAESCipher dec = new IBSymmAESCipher();
			enc.init(true, key);
			dec.init(false, key);
			for (byte[] plain : plains) {
				byte[] encBuf = enc.doFinal(plain, 0);
				// Padding always adds at least one byte: 1 byte gives 16, 16 bytes give 32, and 33
				// bytes give 48.
				assertEquals((plain.length / 16 + 1) * 16, encBuf.length);
				assertArrayEquals(plain, dec.doFinal(encBuf, 0));
			}
		}
	}

	@Test
	public void serverRecoversSessionKeyAndVerifiesSignature() throws Exception {
		IBKeyPairGenerator client = new IBKeyPairGenerator();
		client.generateKeyPair();
		IBKeyPairGenerator server = new IBKeyPairGenerator();
		server.generateKeyPair();
		byte[] plain = "client01_583920174_20240101120000".getBytes();

		IBCipherWrapper wrapper = new IBCipherWrapper();
		wrapper.init(client.getPrivate(), server.getPublic(), 0);
		wrapper.makeDigitalEnv(plain);
		assertEquals(16, wrapper.getSK().length);

		KeyFactory kf = KeyFactory.getInstance("RSA");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The session key was encrypted with the server's public key, so decrypting it with the
		// server's private key must give it back.
		rsa.init(Cipher.DECRYPT_MODE, kf.generatePrivate(new PKCS8EncodedKeySpec(server.getPrivate())));
		assertArrayEquals(wrapper.getSK(), rsa.doFinal(wrapper.getEncSK()));
		// The signature is RSA encryption with the client's private key, so decrypting it with the
		// client's public key must give the plain text.
		rsa.init(Cipher.DECRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(client.getPublic())));
		assertArrayEquals(plain, rsa.doFinal(wrapper.getSignedCI_RV_ST()));
	}
}
