package com.jalvito.effect;

/**
 * Base Effect class. All effect implementations inherit from this class.
 */
abstract public class Effect {
 
  /**
   * Returns the name of the effect.
   */
  abstract public String getName();
 
  /** Set an effect parameter.
   * Use this method to specify the parameter key and value. Valid keys and
   * corresponding values depend on the effect used.
   * @param parameterKey the string name of the parameter to set.
   * @param value the value of the parameter to set.
   */
  abstract public void setParameter(String parameterKey, Object value);
  
  /** Set the update listener for this effect.
   * Depending on the effect, the update listener can be used to update the value
   * of UI elements such as seek bars and fields. The EffectUpdateListener is
   * to be implemented by the client, and the listener can be attached to the
   * Effect using this method.
   */
  public void setUpdateListener(EffectUpdateListener listener) {
  }
  
  
  /** Apply the effect
   * This method performs the actual effect operation. The effect is applied
   * to the <code>inputTexId</code> texture object and the result stored in the
   * <code>outputTexId</code> texture object.
   * @param inputTexId the handle to the input texture.
   * @param width the width in pixels.
   * @param height the height in pixels.
   * @param outputTexId the handle to the output texture.
   */
  abstract public void apply(int inputTexId, int width, int height, int outputTexId);

 
  /** Release all effect resources.
   * Call this method to release all resources used by the Effect.
   */
  abstract public void release();
}
