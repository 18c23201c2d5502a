/*
 * Holds a private map of string keys to string values, which starts empty.
 */
package org.ixbefen.models;

import java.util.HashMap;

public class AppData extends Model{
	
	private HashMap<String,String> values = new HashMap<String, String>();

}
