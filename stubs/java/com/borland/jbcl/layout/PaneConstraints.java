// Replacement for the outside layout library's PaneConstraints: where a component sits in a PaneLayout.
package com.borland.jbcl.layout;

public class PaneConstraints {
	public String name;
	public String splitComponentName;
	public String position;
	public float proportion;

	public PaneConstraints(String name, String splitComponentName, String position, float proportion) {
		this.name = name;
		this.splitComponentName = splitComponentName;
		this.position = position;
		this.proportion = proportion;
	}
}
