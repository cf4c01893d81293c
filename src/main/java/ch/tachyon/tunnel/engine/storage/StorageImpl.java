package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.host.engine.IStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Stores parameter values as pairs of a parameter's name and its internal value, in the format
 * of {@link BinaryStorage}.
 */
public class StorageImpl implements IStorage {
	private static final String VALUES_CLASS_NAME = Object[][].class.getName();

	@Override
	public void storeParameterValues(Collection<IParameter> parameters, OutputStream output) throws IOException, InvocationTargetException {
		Object[][] values = new Object[parameters.size()][];
		int index = 0;
		for (IParameter parameter : parameters) {
			values[index++] = new Object[] { parameter.getName(), parameter.getInternalValue() };
		}
		BinaryStorage.save(values, VALUES_CLASS_NAME, output);
	}

	/**
	 * Values of parameters that the collection does not hold are skipped. The values are read
	 * with the bundle's class loader; a plugin from the class path has no bundle (null).
	 */
	@Override
	public void loadParameterValues(InputStream input, IPluginBundle bundle, Collection<IParameter> parameters) throws IOException,
			InvocationTargetException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		ClassLoader classLoader = bundle != null ? bundle.getClassLoader(true) : getClass().getClassLoader();
		Object[][] values = (Object[][]) BinaryStorage.load(input, VALUES_CLASS_NAME, classLoader);
		for (Object[] value : values) {
			for (IParameter parameter : parameters) {
				if (parameter.getName().equals(value[0])) {
					parameter.setInternalValue(value[1]);
				}
			}
		}
	}
}
