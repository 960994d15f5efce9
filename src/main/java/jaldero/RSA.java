package jaldero;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

/**
 * A fresh RSA key pair per instance; encrypt is textbook RSA with the public key.
 */
public class RSA {
	BigInteger n;
	BigInteger e;

	public RSA() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			// The modulus is 1024 bits. If generation fails, n and e stay null and encrypt throws.
			gen.initialize(1024);
			RSAPublicKey key = (RSAPublicKey) gen.generateKeyPair().getPublic();
			n = key.getModulus();
			e = key.getPublicExponent();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * m must be below n. Only the public half is kept, so this instance cannot decrypt.
	 */
	public BigInteger encrypt(BigInteger m) {
		return m.modPow(e, n);
	}
}
