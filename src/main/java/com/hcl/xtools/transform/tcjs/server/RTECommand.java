/*
 * Base class for protocol commands. It holds the command kind and lazily caches a SHA-1 digest of
 * encode(). Subclasses call resetDigest whenever their encoded state changes.
 */
package com.hcl.xtools.transform.tcjs.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Protocol commands<br>
 */
public abstract class RTECommand {
	public final RTECommands kind;
	protected byte[] digest;

	protected RTECommand(final RTECommands kind) {
		this.kind = kind;
	}

	public RTECommand decode(final byte[] bytes) throws IOException {
		return this;
	}

	public byte[] encode() throws IOException {
		return new byte[0];
	}

	/**
	 * If SHA-1 is unavailable or encode fails, an empty array is cached as the digest.
	 */
	public final byte[] digest() {
		if (digest == null){
			try {
				final MessageDigest d = MessageDigest.getInstance("SHA-1");
				d.update(encode());
				this.digest = d.digest();
			} catch (NoSuchAlgorithmException | IOException e) {
				this.digest = new byte[0];
			}
		}
		return digest;
	}

	protected final void resetDigest() {
		digest = null;
	}
}
