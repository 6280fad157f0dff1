package de.elvevio.android.kickitout;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks in-app purchase signatures: an RSA public key (base64 X.509) and SHA1withRSA.
 */
class Security {

	/** Throws IllegalArgumentException for a key that cannot be decoded. */
	static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalArgumentException("invalid public key", e);
		}
	}

	/** False unless signature is a valid signature of signedData. */
	static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("KiO", "signature verification failed", e);
			return false;
		}
	}
}
