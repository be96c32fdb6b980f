package info.jalralor.licence;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * A licence is the maker's signature (SHA-256 with the certificate's key algorithm) of the data
 * that it licenses, e.g. a device's MAC address bytes.
 */
public final class LicenceUtil {

	private LicenceUtil() {
	}

	/**
	 * @return whether the licence is a valid signature of the data under the certificate's key
	 * @throws IOException when the certificate or the licence cannot be read
	 */
	public static boolean verify(InputStream data, InputStream certificate, InputStream licence) throws IOException {
		// Checked first, because the certificate usually comes from a resource lookup that can
		// give null.
		if (certificate == null) {
			throw new IOException("Licence certificate not found");
		}
		PublicKey key;
		try {
			// Only the first certificate in the stream is used.
			key = CertificateFactory.getInstance("X.509").generateCertificate(certificate).getPublicKey();
		} catch (CertificateException e) {
			throw new IOException("Invalid licence certificate", e);
		}
		try {
			// Java names EC signatures "SHA256withECDSA", not "SHA256withEC". RSA and DSA keys
			// give SHA256withRSA and SHA256withDSA.
			String algorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
			Signature signature = Signature.getInstance("SHA256with" + algorithm);
			signature.initVerify(key);
			// Both streams are read to the end and not closed here.
			signature.update(data.readAllBytes());
			return signature.verify(licence.readAllBytes());
		} catch (SignatureException | InvalidKeyException e) {
			// a malformed licence is no valid licence
			return false;
		} catch (GeneralSecurityException e) {
			// Thrown when the key's algorithm has no SHA-256 signature, e.g.
			// NoSuchAlgorithmException.
			throw new IOException(e);
		}
	}
}
