/*
 * Checks JSonParser's rules directly on literal envelopes. isValid accepts success given as a
 * number or a string, shows the error message as a toast, and rejects text that is not JSON.
 * getLoginResponse stores the user id, token and social ids in PreferencesUtil only when a token
 * is present.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The parser rules that signing in rests on. */
public class ParserRulesTest extends AppTest {

	@Test
	public void successEnvelopeIsValidAndErrorEnvelopeToastsItsMessage() {
		JSonParser parser = new JSonParser();
		assertTrue(parser.isValid("{\"success\":1,\"data\":{}}"));
		assertTrue(parser.isValid("{\"success\":\"1\",\"data\":{}}"));
		assertTrue(parser.getPostResponse("{\"success\":1,\"data\":{\"post_id\":\"5\"}}".getBytes()));
		assertFalse(parser.isValid("{\"success\":0,\"error\":{\"message\":\"Wrong password\"}}"));
		// The toast is posted to the main looper, so idle() must run before it can be read.
		idle();
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(parser.isValid("not json"));
	}

	@Test
	public void loginResponseStoresTokenIdAndSocialIds() {
		String body = "{\"success\":1,\"data\":{\"id\":\"7\",\"token\":\"tok\",\"social_ids\":{\"facebook_id\":\"fb7\","
				+ "\"twitter_id\":\"\",\"foursquare_id\":\"\",\"instagram_id\":\"ig7\"}}}";
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(body.getBytes())));
		assertEquals("7", PreferencesUtil.getString(PreferencesUtil.USER_ID));
		assertEquals("tok", PreferencesUtil.getString(PreferencesUtil.USER_TOKEN));
		// Social ids are stored under the token keys; the empty ones are not checked.
		assertEquals("fb7", PreferencesUtil.getString(PreferencesUtil.FACEBOOK_TOKEN));
		assertEquals("ig7", PreferencesUtil.getString(PreferencesUtil.INSTAGRAM_TOKEN));
	}

	@Test
	public void loginResponseWithoutTokenStoresNothing() {
		String body = "{\"success\":1,\"data\":{\"id\":\"7\"}}";
		assertFalse(new JSonParser().getLoginResponse(new ByteArrayInputStream(body.getBytes())));
		// With no token, nothing is written, so USER_ID reads back as an empty string.
		assertEquals("", PreferencesUtil.getString(PreferencesUtil.USER_ID));
	}
}
