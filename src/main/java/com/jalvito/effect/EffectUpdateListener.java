package com.jalvito.effect;

/**
 * Lets a client react when an Effect reports a new value, for example by updating UI controls.
 */
public interface EffectUpdateListener {
  /** Called when effect value is updated */
  public void onEffectUpdated(Effect effect, Object value);
}
