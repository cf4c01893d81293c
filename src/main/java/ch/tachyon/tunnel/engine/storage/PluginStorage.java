package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.ScopeType;

import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Provides a storage that can be used from within plugins
 * to store and retrieve data. It has the various levels
 * as desribed in {@link ScopeType}.
 */
public class PluginStorage implements IStorage {
	/**
	 * Static, so host-session data is shared by every PluginStorage instance; the map synchronizes
	 * its own access, since the instances' locks are not shared.
	 */
	private static final Map<String, Object> hostSessionMap = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, Object> pluginSessionMap = new HashMap<String, Object>();
	private Map<String, Object> channelProcessMap;
		
	private final Class<?> pluginClass;
	private Preferences userPrefs;
	private Preferences systemPrefs;
	
	public PluginStorage(Class<?> pluginClass) {
		this.pluginClass = pluginClass;
	}
	
	private Preferences userPrefs() {
		if (userPrefs == null)
			userPrefs = Preferences.userNodeForPackage(pluginClass);
		return userPrefs;
	}
	
	private Preferences systemPrefs() {
		if (systemPrefs == null)
			systemPrefs = Preferences.systemNodeForPackage(pluginClass);
		return systemPrefs;
	}
	
	/**
	 * Channel-process storage exists only between create and destroy; outside that window, using
	 * the channel or audio scope throws IllegalStateException.
	 */
	public void createChannelStorage() {
		channelProcessMap = new HashMap<String, Object>();
	}
	public void destroyChannelStorage() {
		channelProcessMap = null;
	}
	
	/**
	 * Get the map that holds the data for the given scope.
	 * Only the non-persistent types are handled directly. Persistency
	 * is done through some other logic.
	 * 
	 * @param scope A non-persistent scope
	 * @return The map for the scope, or null if it does not exist now
	 */
	private Map<String, Object> getMapFor(ScopeType scope) {
		switch (scope) {
			// Channel-process and audio-process scopes share the same map.
			case CHANNEL_PROCESS: return channelProcessMap;
			case AUDIO_PROCESS: return channelProcessMap;
			case PLUGIN_SESSION: return pluginSessionMap;
			case HOST_SESSION: return hostSessionMap;
			default:
				throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public synchronized void store(String key, ScopeType scope, Object data) {
		if (scope == ScopeType.SYSTEM_PERSISTENT) {
			this.storePrefs(this.systemPrefs(), key, data);
		} else if (scope == ScopeType.USER_PERSISTENT) {
			this.storePrefs(this.userPrefs(), key, data);
		} else {
			Map<String, Object> map = this.getMapFor(scope);
			if (map == null)
				throw new IllegalStateException("The given scope (" + scope + ") does not exist now");
			map.put(key, data);
		}
	}
	
	@Override
	public synchronized <E> E load(String key, ScopeType scope, Class<E> dataType) {
		Object result;
		if (scope == ScopeType.SYSTEM_PERSISTENT) {
			result = this.loadPrefs(this.systemPrefs(), key, dataType);
		} else if (scope == ScopeType.USER_PERSISTENT) {
			result = this.loadPrefs(this.userPrefs(), key, dataType);
		} else {
			Map<String, Object> map = this.getMapFor(scope);
			if (map == null)
				throw new IllegalStateException("The given scope (" + scope + ") does not exist now");
			result = map.get(key);
		}
		
		// A missing key gives null, whatever the scope.
		if (result == null)
			return null;
		
		// A primitive type such as int.class is checked through its wrapper class.
		if (!MethodType.methodType(dataType).wrap().returnType().isInstance(result))
			throw new ClassCastException("Cannot cast " + result.getClass() + " to " + dataType);
		
		@SuppressWarnings("unchecked")
		E typed = (E)result;
		return typed;
	}
	
	@Override
	public void setProcessData(Object data) {
		// Process data is stored under the empty key in the audio-process scope.
		this.store("", ScopeType.AUDIO_PROCESS, data);
	}

	@Override
	public <E> E getProcessData(Class<E> dataType) {
		return this.load("", ScopeType.AUDIO_PROCESS, dataType);
	}
	

	/**
	 * A null value removes the key. Only the listed types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private void storePrefs(Preferences prefs, String key, Object data) {
		if (data == null)
			prefs.remove(key);
		else if (data instanceof Boolean)
			prefs.putBoolean(key, (Boolean)data);
		else if (data instanceof Integer)
			prefs.putInt(key, (Integer)data);
		else if (data instanceof Long)
			prefs.putLong(key, (Long)data);
		else if (data instanceof Float)
			prefs.putFloat(key, (Float)data);
		else if (data instanceof Double)
			prefs.putDouble(key, (Double)data);
		else if (data instanceof String)
			prefs.put(key, (String)data);
		else if (data instanceof byte[])
			prefs.putByteArray(key, (byte[])data);
		else
			throw new IllegalArgumentException("Supported types are byte[], String, Boolean, Integer, Long, Float, Double");

	}
	/**
	 * Strings and byte arrays use null as their default, so missing keys come back null without
	 * the key lookup.
	 */
	private Object loadPrefs(Preferences prefs, String key, Class<?> dataType) {
		if (dataType.equals(String.class))
			// No default value
			return prefs.get(key, null);
		else if (dataType.equals(byte[].class))
			return prefs.getByteArray(key, null);
		
		try {
			// Primitive getters would hand back defaults for missing keys, so presence is checked
			// first. If the key list cannot be read, the error is printed and the defaults below
			// apply.
			Set<String> keys = new HashSet<String>(Arrays.asList(prefs.keys()));
			if (!keys.contains(key))
				return null;
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}
		
		
		// Types with no case here return null, so load returns null for them.
		if (dataType.equals(Boolean.class) || dataType.equals(Boolean.TYPE))
			return prefs.getBoolean(key, false);
		else if (dataType.equals(Integer.class) || dataType.equals(Integer.TYPE))
			return prefs.getInt(key, 0);
		else if (dataType.equals(Long.class) || dataType.equals(Long.TYPE))
			return prefs.getLong(key, 0);
		else if (dataType.equals(Float.class) || dataType.equals(Float.TYPE))
			return prefs.getFloat(key, Float.NaN);
		else if (dataType.equals(Double.class) || dataType.equals(Double.TYPE))
			return prefs.getDouble(key, Double.NaN);
		
		return null;
	}
}
