/*
 * Pairs the platform effect context with an EffectFactory wrapper built once from the platform
 * factory, so getFactory always returns the same wrapper.
 */
package com.jalvito.effect;

/**
 * Wraps the platform EffectContext. Must be created on a thread with a current GL context.
 */
public class EffectContext {
	/**
	 * Package-visible so that other classes in this package can reach the platform context.
	 */
	final android.media.effect.EffectContext mContext;
	private final EffectFactory mFactory;

	private EffectContext(android.media.effect.EffectContext context) {
		mContext = context;
		mFactory = new EffectFactory(context.getFactory());
	}

	public static EffectContext createWithCurrentGlContext() {
		return new EffectContext(android.media.effect.EffectContext.createWithCurrentGlContext());
	}

	public EffectFactory getFactory() {
		return mFactory;
	}
}
