package ch.tachyon.tunnel.host;

/**
 * These are the X-actions that trigger events for handling by the plugin. The
 * plugin, however, is not responsible for listening for these events, simply
 * for calling the associated method when appropriate. The X-actions are an
 * object so that they can be made synchronous without the need for additional
 * threading staygies on the part of the framework. Multithreading is
 * occasionally allowed on {@link IEffect} methods, furthermore the real GUI
 * resides in the host application directly, and in many cases will be on the
 * EDT. Thus, calling GUI-specific methods for XAction management is not a great
 * choice. Making the action associated to the plugin rather than the GUI
 * implies the synchronization to be properly handled on the plugin side. Free
 * the choice of the handling thread while still enabling synchronization, we
 * have shaped this class as such.
 * 
 */
public interface IGuiListener {
	/** Method to be called from the plugin when the user cancels the editing. */
	public void cancel();
	
	/** Method to be called from the plugin when the user validates the editing. */
	public void process();
	
	/**
	 * Notifies the previewing status of changes done by the user. When
	 * previewing, changes will be applied to the tracks, so that the user is
	 * allowed to listen the result. This is often handled using parameter
	 * adjustment notification (see {@link IEffect#setParameterValue(ParameterDefinition, Object)},
	 * but it is provided here as an alternative.
	 */
	public void setPreviewing(boolean previewing);
	
	 /**
     * Bypasses this effect. The user wants to have the audio source to play
     * without any modification.
     * The plugin is expected to have backups of any modification so that it
     * can revert to its original state.
     * <br/>
     * <b>Technical note:</b> this method is called
     * from the audio thread (most probably), and should thus <b>not</b> perform long operations
     */
	public void setByPass(boolean bypass);
	
	
}
