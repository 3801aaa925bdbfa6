package com.prirelor.gui.renderer;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BoardTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private List<Boolean> active;

	public BoardTableCellRenderer() {
		super();
		active = new ArrayList<>();
		setOpaque(true);
	}

	/**
	 * @param isActive
	 * @param row
	 */
	public void setLineActive(boolean isActive, int row) {
		while (row >= active.size()) {
			active.add(false);
		}
		active.set(row, isActive);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);

		if (row < active.size() && active.get(row) == false) {
			setForeground(isSelected ? Color.gray : Color.lightGray);
		} else {
			setForeground(Color.black);
		}

		return this;
	}
}
