/*
 * Serializable provider state; each new instance starts enabled.
 */
package org.ixbefen.providers;

import java.io.Serializable;

public class Provider implements Serializable{
	
	/**
	 * A fixed version id lets serialized instances be read back after recompiling.
	 */
	private static final long serialVersionUID = 1L;
	private boolean enabled = true;	
	

}
