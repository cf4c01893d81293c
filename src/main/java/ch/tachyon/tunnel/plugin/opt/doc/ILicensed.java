package ch.tachyon.tunnel.plugin.opt.doc;

import java.io.Reader;

/**
 * Author and licence details for a plugin.
 */
public interface ILicensed
{
	String getAuthor();
	String getCopyright();
	String getLicenseName();
	Reader getLicenseTerms();	
}
