/*
 * Wraps CrossProcessFilterCustom as an effect with one filter, connecting the filter's "image"
 * input and output ports to the effect.
 */
package com.jalvito.effect.effects;

import com.jalvito.effect.EffectContext;
import com.jalvito.effect.SingleFilterEffect;
import com.jalvito.filterpacks.imageproc.CrossProcessFilterCustom;

public class CrossProcessEffectCustom extends SingleFilterEffect {
  
 public CrossProcessEffectCustom(EffectContext context,
                           String name) {
   super(context, name, CrossProcessFilterCustom.class, "image", "image");
 }
}
