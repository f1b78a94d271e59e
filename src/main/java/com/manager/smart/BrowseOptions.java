/*
 * Mutable holder for three browsing settings: an enabled flag, a show-hidden flag and a filter
 * string, starting as false, false and null.
 */
package com.manager.smart;

public class BrowseOptions {
	private boolean enabled;
	private String filter;
	private boolean showHidden;
	
	public boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setShowHidden(boolean b) {
		this.showHidden = b;
	}
	public boolean getShowHidden() {
		return showHidden;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
}
