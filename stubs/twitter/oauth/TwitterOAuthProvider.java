// Stand-in for a Twitter OAuth 1.0a provider (request token -> user approval -> access token); issues tokens locally and approves at once.
package twitter.oauth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TwitterOAuthProvider {

	/** request token -> verifier, shared by all instances until the access token is taken. */
	private static final Map<String, String> issued = new HashMap<String, String>();

	/** The stand-in signs nothing, so the consumer pair is not used. */
	public TwitterOAuthProvider(String consumerKey, String consumerSecret) {
	}

	/** Returns callbackUrl with oauth_token and oauth_verifier appended, as after the user approved. */
	public String retrieveRequestToken(String callbackUrl) {
		String requestToken = random();
		String verifier = random();
		synchronized (issued) {
			issued.put(requestToken, verifier);
		}
		return callbackUrl + (callbackUrl.indexOf('?') < 0 ? '?' : '&') + "oauth_token=" + requestToken
				+ "&oauth_verifier=" + verifier;
	}

	/** {accessToken, tokenSecret}; each request token is good for one exchange. */
	public String[] retrieveAccessToken(String requestToken, String verifier) {
		synchronized (issued) {
			String expected = issued.get(requestToken);
			if (expected == null || !expected.equals(verifier))
				throw new IllegalStateException("invalid verifier");
			issued.remove(requestToken);
		}
		return new String[] { random(), random() };
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
