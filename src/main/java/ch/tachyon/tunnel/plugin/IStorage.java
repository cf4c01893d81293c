/*
 * Key-value store scoped by ScopeType, plus one process-data object retrieved by its type.
 */
package ch.tachyon.tunnel.plugin;

public interface IStorage
{
	void store( String inKey, ScopeType inScope, Object inValue );
	<E> E load( String inKey, ScopeType inScope, Class<E> inType );
	
	void setProcessData( Object inProcessData );
	<E> E getProcessData( Class<E> inType );
}
