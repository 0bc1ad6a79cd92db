package com.example.truelike.vo;

/**
 * One choice in a settings list: an id, the name shown, and whether it is the chosen one.
 */
public class GraphicItem {
	private String id;
	private String name;
	private boolean select;

	public GraphicItem(String id, String name, boolean select) {
		this.id = id;
		this.name = name;
		this.select = select;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
