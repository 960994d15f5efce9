// Replacement for the outside layout library's PaneLayout: the component placed as "Root" fills the container.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Hashtable;

public class PaneLayout implements LayoutManager2 {
	private Hashtable constraints = new Hashtable();

	public void addLayoutComponent(Component comp, Object cons) {
		if (cons instanceof PaneConstraints)
			constraints.put(comp, cons);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Component root(Container parent) {
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			PaneConstraints pc = (PaneConstraints) constraints.get(comps[i]);
			if (pc != null && "Root".equals(pc.position))
				return comps[i];
		}
		return comps.length > 0 ? comps[0] : null;
	}

	private Dimension size(Container parent, Dimension d) {
		Insets in = parent.getInsets();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Component c = root(parent);
		return size(parent, c == null ? new Dimension() : c.getPreferredSize());
	}

	public Dimension minimumLayoutSize(Container parent) {
		Component c = root(parent);
		return size(parent, c == null ? new Dimension() : c.getMinimumSize());
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Only the Root component, or else the first, is laid out here, filling the container;
	 * PaneLayout itself splits the space among all components by their constraints and
	 * proportions.
	 */
	public void layoutContainer(Container parent) {
		Component c = root(parent);
		if (c == null)
			return;
		Insets in = parent.getInsets();
		c.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
