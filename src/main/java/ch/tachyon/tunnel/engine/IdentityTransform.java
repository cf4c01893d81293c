package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;

/**
 * A bidirectional transform that does nothing: transform returns transform(x) -> x, and untransform(x) -> x. This can be used to create generic
 * code that does not depend on the transform.
 * 
 */
public class IdentityTransform implements IParameterTransform {

	private static IdentityTransform instance;
	
	private IdentityTransform(){
		// Singleton!
	}

	/**
	 * Lazy creation is unsynchronized, so concurrent first calls may create separate instances;
	 * all behave identically.
	 */
	public static IdentityTransform getInstance() {
		if (instance == null) {
			instance = new IdentityTransform();
		}
		return instance;
	}

	@Override
	public <E extends Number> E transform(E x, IProcessingInfo info) {
		return x;
	}

	@Override
	public <E extends Number> E untransform(E x, IProcessingInfo info) {
		return x;
	}
}
