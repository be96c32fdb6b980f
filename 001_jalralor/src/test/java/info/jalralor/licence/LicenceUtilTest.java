/*
 * Checks that LicenceUtil.verify throws IOException when the certificate is missing or is not a
 * certificate. It also checks that verify returns false, without throwing, when the licence bytes
 * do not verify as a signature under a real certificate.
 */
package info.jalralor.licence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

class LicenceUtilTest {

	private static InputStream bytes(String s) {
		// getBytes uses the platform charset; these strings are ASCII, so the bytes are the same
		// on any platform.
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	void missingCertificateIsAnError() {
		assertThrows(IOException.class, () -> LicenceUtil.verify(bytes("data"), null, bytes("licence")));
	}

	@Test
	void wrongSignatureOrGarbageUnderARealCertificateIsRefused() throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Any real X.509 certificate will do, and the JDK's default trust store provides one; a
		// null password loads it without an integrity check.
		try (InputStream in = new FileInputStream(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
			trustStore.load(in, null);
		}
		// The first alias is taken; the choice does not matter, because neither signature can
		// match.
		Certificate certificate = trustStore.getCertificate(trustStore.aliases().nextElement());
		byte[] encoded = certificate.getEncoded();

		// 256 zero bytes and arbitrary text must both give false rather than an exception.
		assertFalse(LicenceUtil.verify(bytes("00:1a:2b:3c:4d:5e"), new ByteArrayInputStream(encoded), new ByteArrayInputStream(new byte[256])));
		assertFalse(LicenceUtil.verify(bytes("00:1a:2b:3c:4d:5e"), new ByteArrayInputStream(encoded), bytes("made-up licence")));
		assertThrows(IOException.class, () -> LicenceUtil.verify(bytes("data"), bytes("not a certificate"), bytes("licence")));
	}
}
