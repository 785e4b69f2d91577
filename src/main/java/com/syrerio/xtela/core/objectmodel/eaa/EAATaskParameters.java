package com.syrerio.xtela.core.objectmodel.eaa;

/**
 * The request filters and throttle that the framework hands in with an EAA task.
 */
public interface EAATaskParameters {

	public String[] getDirectoryFilters();

	public String[] getInetAddrFilters();

	public String[] getURIFilters();

	/**
	 * @return requests per second
	 */
	public int getRequestThrottle();

	/**
	 * @return non-zero when the filters must all match (AND)
	 */
	public int getANDRelationship();
}
