package jaldero;

import java.math.BigInteger;

public class RSA {

	public BigInteger encrypt(BigInteger message) {
		return message;
	}
}
