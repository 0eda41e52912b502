/*
 * Turns class names into Effect objects backed by the platform effect framework. createEffect
 * rewrites the own package prefix to the platform one, asks the platform factory for the effect
 * and wraps it in PlatformEffect.
 */
package com.jalvito.effect;

/**
 * Creates effects by class name. "com.jalvito.effect.effects.X" is the platform's
 * "android.media.effect.effects.X".
 */
public class EffectFactory {
	private static final String OWN_PACKAGE = "com.jalvito.effect.effects.";
	private static final String PLATFORM_PACKAGE = "android.media.effect.effects.";

	private final android.media.effect.EffectFactory mFactory;

	/**
	 * Package-private, so only code in this package, such as EffectContext, builds it from a
	 * platform factory.
	 */
	EffectFactory(android.media.effect.EffectFactory factory) {
		mFactory = factory;
	}

	public Effect createEffect(String className) {
		String name = className;
		if (name.startsWith(OWN_PACKAGE))
			name = PLATFORM_PACKAGE + name.substring(OWN_PACKAGE.length());
		return new PlatformEffect(mFactory.createEffect(name));
	}

	/** Hands every call on to the platform effect. */
	private static class PlatformEffect extends Effect {
		private final android.media.effect.Effect mEffect;

		PlatformEffect(android.media.effect.Effect effect) {
			mEffect = effect;
		}

		@Override
		public String getName() {
			return mEffect.getName();
		}

		@Override
		public void setParameter(String parameterKey, Object value) {
			mEffect.setParameter(parameterKey, value);
		}

		@Override
		public void apply(int inputTexId, int width, int height, int outputTexId) {
			mEffect.apply(inputTexId, width, height, outputTexId);
		}

		@Override
		public void release() {
			mEffect.release();
		}
	}
}
