/*
 * Runs one filter object through reflection as an Effect. The constructor instantiates the class,
 * finds its process method and applies the fixed parameters. setParameter writes public fields,
 * and apply invokes process with the texture ids.
 */
package com.jalvito.effect;

import java.lang.reflect.Method;

/**
 * An effect made of one filter class. The filter has a public no-arg constructor, a public
 * process(int inputTexId, int width, int height, int outputTexId) method, and takes parameters
 * as public fields named by the parameter key. finalParameters are key/value pairs set once.
 */
public class SingleFilterEffect extends Effect {
	private final String mName;
	private final Object mFilter;
	private final Method mProcess;

	public SingleFilterEffect(EffectContext context, String name, Class filterClass,
			String inputPort, String outputPort, Object... finalParameters) {
		mName = name;
		try {
			mFilter = filterClass.newInstance();
			mProcess = filterClass.getMethod("process", int.class, int.class, int.class, int.class);
		} catch (Exception e) {
			// Any reflection failure, such as no public no-arg constructor or no matching process
			// method, ends construction here.
			throw new RuntimeException("Cannot create filter " + filterClass.getName(), e);
		}
		// Walks the arguments in pairs and skips an odd trailing element, so three elements give
		// one pair.
		for (int i = 0; i + 1 < finalParameters.length; i += 2)
			setParameter((String) finalParameters[i], finalParameters[i + 1]);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setParameter(String parameterKey, Object value) {
		try {
			// Field.set unboxes the value for primitive fields; a wrong type or a missing field
			// ends in the IllegalArgumentException below.
			mFilter.getClass().getField(parameterKey).set(mFilter, value);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown parameter " + parameterKey + " for " + mName, e);
		}
	}

	@Override
	public void apply(int inputTexId, int width, int height, int outputTexId) {
		try {
			mProcess.invoke(mFilter, inputTexId, width, height, outputTexId);
		} catch (Exception e) {
			// A failure inside process arrives as an InvocationTargetException, which is kept as
			// the cause.
			throw new RuntimeException("Filter failed in " + mName, e);
		}
	}

	@Override
	public void release() {
	}
}
