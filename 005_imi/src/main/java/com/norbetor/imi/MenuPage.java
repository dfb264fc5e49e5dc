package com.norbetor.imi;

/*
 * A page of the menu tree that MenuScreen shows
 */
public final class MenuPage {
	/*
	 * An entry of a page
	 */
	public static final class Entry {
		/* The text shown for the entry */
		public String label;
		
		/* Whether the entry can be selected */
		public boolean enabled = true;
		
		/* The page shown once the entry is selected, or null to stay */
		public MenuPage target;
		
		public Entry(String label, MenuPage target) {
			this.label = label;
			this.target = target;
		}
	}
	
	/* 0 publisher, 1 title, 2 main menu, 3 submenu, 4 titled panel, 5 help, 6 about, 7 bt text */
	public int kind;
	
	/* The title of submenus and titled panels */
	public String title;
	
	/* The entries; text pages have none */
	public Entry[] entries = new Entry[0];
	
	/* The page that Back returns to, or null if Back does nothing */
	public MenuPage parent;
	
	/* The entry selected when Back returns to the parent */
	public int parentEntry;
	
	/* The soft key labels, empty for none */
	public String leftLabel;
	public String rightLabel;
	
	public MenuPage(int kind, String title, String leftLabel, String rightLabel, MenuPage parent, int parentEntry) {
		this.kind = kind;
		this.title = title;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.parent = parent;
		this.parentEntry = parentEntry;
	}
}
