package com.zalrevia.wififriends;

/**
 * A received file in the Downloads list, and whether it is selected.
 */
public class Model {
	private final String name;
	private final String path;
	private boolean selected;

	public Model(String name, String path, boolean selected) {
		this.name = name;
		this.path = path;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
