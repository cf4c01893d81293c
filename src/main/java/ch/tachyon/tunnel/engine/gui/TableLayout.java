package ch.tachyon.tunnel.engine.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Lays components out as the cells of a table with a fixed number of columns, row after row in
 * the order they are added. Each component keeps its own constraints but for its cell; a
 * component added without constraints takes the defaults.
 */
public class TableLayout extends GridBagLayout {
	private final int columns;
	private final GridBagConstraints defaults;
	private int nbCells = 0;

	public TableLayout(int columns, GridBagConstraints defaults) {
		this.columns = columns;
		this.defaults = defaults;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		GridBagConstraints given = constraints instanceof GridBagConstraints ? (GridBagConstraints) constraints : defaults;
		GridBagConstraints gbc = (GridBagConstraints) given.clone();
		gbc.gridx = nbCells % columns;
		gbc.gridy = nbCells / columns;
		nbCells++;
		super.addLayoutComponent(comp, gbc);
	}
}
