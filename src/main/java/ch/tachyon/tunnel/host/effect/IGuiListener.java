/*
 * Callbacks for cancel, process, preview and bypass, passed to IEffect.showGui.
 */
package ch.tachyon.tunnel.host.effect;

public interface IGuiListener
{
	void cancel();
	void process();
	
	void setPreviewing( boolean inPreviewing );
	void setByPass( boolean inByPassed );
}
