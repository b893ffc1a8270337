/*
 * Holds an option's name with enabled and selected flags parsed from strings; toString renders all
 * three.
 */
package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;

public class SelectableOption implements Serializable{
	private final String name;
	private final boolean enabled;
	private final boolean selected;
	
	/**
	 * Only "1" sets a flag, while "0", "true" or an empty string give false. A null flag string
	 * throws NullPointerException.
	 */
	SelectableOption(String Name, String Enabled, String Selected) {
		this.name = Name;
		enabled = Enabled.equalsIgnoreCase("1");
		selected = Selected.equalsIgnoreCase("1");
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return "Name ["+name+"] Enabled ["+enabled+"] Selected ["+selected+"]";
	}
}
