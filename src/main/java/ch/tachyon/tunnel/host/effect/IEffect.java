/*
 * Declares the host-side view of an effect: descriptive metadata, parameters reached by typed
 * definition or by name, an optional Swing GUI, and processing. The paired methods load/unload and
 * startProcessing/stopProcessing frame its lifecycle, and both load and startProcessing receive an
 * IProcessingInfo. Between start and stop, the effect reports its extra input needs, its time
 * change and how many frames it has processed.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.host.IProcessingInfo;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

public interface IEffect
{
	String getName();
	String getCategory();
	String getClassName();
	Class<? extends IEffect> getInterface();
	List<IParameter> getParameters();
	String getDescription();
	Reader getDocumentation();
	<E extends Annotation> E getAnnotation( Class<E> inAnnotation );
	
	void load( IProcessingInfo inProcessingInfo);
	
	JPanel createControlPanel();
	/**
	 * The listener given here gets the cancel, process, preview and bypass callbacks of
	 * IGuiListener.
	 */
	void showGui( JFrame inParent, IGuiListener inGuiListener );
	void hideGui();
	
	<P, T> void setParameterValue( ParameterDefinition<P, T> inParam, T inValue );
	<P, T> T getParameterValue( ParameterDefinition<P, T> inParam );
	
	/**
	 * Untyped, name-keyed counterparts of the ParameterDefinition-based accessors above.
	 */
	void setParameterValue( String inName, Object inValue );
	Object getParameterValue( String inName );
	
	int getPreferredChunkLength();
	
	void startProcessing( IProcessingInfo inProcessingInfo );
	long getAdditionalInputFrames();
	boolean requiresSamplesBeforeOrAfter();
	long getRequiredSamplesBefore();
	long getRequiredSamplesAfter();
	float getTimeChange();
	long getProcessedFrames();
	void stopProcessing();
	
	void unload();
}
