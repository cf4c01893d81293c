/*
 * Gives all four IGuiListener callbacks empty bodies, so a subclass overrides only those it needs.
 */
package ch.tachyon.tunnel.host.effect;

public class GuiAdapter implements IGuiListener
{
	public void cancel()
	{
	}
	public void process()
	{
	}
	public void setPreviewing(boolean inValue)
	{
	}
	public void setByPass(boolean inValue)
	{
	}
}
