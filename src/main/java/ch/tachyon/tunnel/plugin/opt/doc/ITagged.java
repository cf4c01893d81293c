package ch.tachyon.tunnel.plugin.opt.doc;

import java.util.List;

/**
 * Free-form tags a plugin can give about itself.
 */
public interface ITagged
{
	List<String> getTags();
}
