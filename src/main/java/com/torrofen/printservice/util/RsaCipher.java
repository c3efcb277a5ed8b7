package com.torrofen.printservice.util;

import java.math.BigInteger;

/**
 * Raw RSA decryption of one block, for the proxy handshake: the server encrypts a challenge with
 * the public key the client sent, and the client answers with the decrypted challenge.
 */
public class RsaCipher {

	private BigInteger modulus;
	private BigInteger exponent;
	private int blockSize;

	/**
	 * Sets the private key: the modulus followed by the private exponent, both unsigned
	 * big-endian numbers of half the key's length.
	 */
	public void setKey(byte[] key) {
		blockSize = key.length / 2;
		byte[] n = new byte[blockSize];
		byte[] d = new byte[blockSize];
		System.arraycopy(key, 0, n, 0, blockSize);
		System.arraycopy(key, blockSize, d, 0, blockSize);
		modulus = new BigInteger(1, n);
		exponent = new BigInteger(1, d);
	}

	/**
	 * Decrypts one block (c^d mod n) and returns it at the block size, left-padded with zeros.
	 */
	public byte[] decrypt(byte[] cipher) {
		byte[] plain = new BigInteger(1, cipher).modPow(exponent, modulus).toByteArray();
		byte[] result = new byte[blockSize];
		int length = Math.min(plain.length, blockSize);
		System.arraycopy(plain, plain.length - length, result, blockSize - length, length);
		return result;
	}

}
