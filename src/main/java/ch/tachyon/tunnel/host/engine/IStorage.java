/*
 * Writes a collection of parameter values to a stream and reads them back into such a collection.
 */
package ch.tachyon.tunnel.host.engine;

import ch.tachyon.tunnel.host.effect.IParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public interface IStorage
{
	void storeParameterValues( Collection<IParameter> inParameters, OutputStream inOutputStream ) throws IOException, InvocationTargetException;
	/**
	 * Loading also takes the plugin bundle and declares reflection and class-loading exceptions
	 * that storing does not, so reading values back can involve classes the bundle provides.
	 */
	void loadParameterValues( InputStream inInputStream, IPluginBundle inBundle, Collection<IParameter> inParameters ) throws IOException, InvocationTargetException, IllegalAccessException, InstantiationException, ClassNotFoundException;
}
