/*
 * Drives LicenseClient as the model compiler does, calling obtainLicense and then checkLicense,
 * and checks the message of the exception each unusable setup raises. The cases are no
 * configuration, a license key the key checker rejects, and a license server on a port where the
 * test listens on nothing.
 */
package com.hcl.rtist.license.lib.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.common.license.LicenseStatus;
import com.hcl.common.license.ProductVersion;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The licence gate as ModelCompiler.initializeLicensing drives it: obtainLicense, then checkLicense.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class LicenseClientTest {

	static final String FEATURE = "HRTST_Floating_User"; // ModelCompiler.HRTST_FLOATING_USER_FEATURE
	static final ProductVersion VERSION = new ProductVersion("12.1.5.v20251209_1609");

	/**
	 * Both calls run inside one assertThrows, so the test holds whichever of the two throws. The
	 * exception is returned so callers can inspect its message.
	 */
	static Exception check(LicenseClient client) {
		return assertThrows(Exception.class, () -> {
			client.obtainLicense();
			client.checkLicense(FEATURE, VERSION.toString());
		});
	}

	@Test
	public void noLicenseConfiguredIsRefused() {
		assertEquals("License is not configured", check(new LicenseClient("Model Compiler")).getMessage());
	}

	@Test
	public void aLicenseKeyIsRefusedWithTheCheckersMessage() {
		// The checker's own verdict on the key is computed first, so its message can be compared
		// with the client's.
		LicenseStatus status = LicenseKeyChecker.checkLicenseKey("ABCD-1234", VERSION);
		assertFalse(status.isOK());
		LicenseClient client = new LicenseClient("Model Compiler");
		client.configureLicenseKey("ABCD-1234");
		assertEquals(status.getMessage(), check(client).getMessage());
		assertTrue(status.getMessage().contains("cannot be verified"));
	}

	@Test
	public void aLicenseServerThatDoesNotAnswerIsAnError() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing from
		// this test listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LicenseClient client = new LicenseClient("Model Compiler");
		client.configureServer("http://127.0.0.1:" + port, 60);
		String message = check(client).getMessage();
		// The error message must name the address the client tried to reach.
		assertTrue(message.contains("127.0.0.1:" + port), message);
	}
}
