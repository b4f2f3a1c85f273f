/*
 * Shows the device file system as a selectable list and hands back the URL of a chosen file.
 * Listing runs on a background thread: loadEntries reads either the roots or the contents of
 * currentPath, then adds a ".." row, the folders, and the files that pass the lowercase substring
 * filters. Choosing a row also runs off the UI thread. It either moves currentPath and relists, or
 * builds selectedUrl and passes SELECT_COMMAND to the listener given through setCommandListener.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements CommandListener {
	public static final Command SELECT_COMMAND = new Command("Select", Command.OK, 1);

	private String[] filters = null;
	private String currentPath = "/";
	/**
	 * Stays null until setTitle is called, and while it is null each listing shows the current
	 * path as the title.
	 */
	private String title;
	private Display display;
	private String selectedName;
	private Image folderIcon;
	private Image fileIcon;
	private String selectedUrl;
	/**
	 * Outer observer, while the List's own listener stays this object.
	 */
	private CommandListener commandListener;

	public FileBrowser(Display display) {
		super("", List.IMPLICIT);
		this.display = display;
		// super is needed because setCommandListener is overridden to record the outer observer
		// instead.
		super.setCommandListener(this);
		setSelectCommand(SELECT_COMMAND);
		try {
			folderIcon = Image.createImage("/folder.png");
		} catch (IOException e) {
			folderIcon = null;
		}
		try {
			fileIcon = Image.createImage("/file.png");
		} catch (IOException e) {
			ErrorReporter.showError(e);
			fileIcon = null;
		}
		
		// Listing uses file I/O that can block, so it runs on its own thread.
		reload();
	}

	private void reload() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() { 
				loadEntries();
			}
		});
		t.start();
	}

	private void loadEntries() {
		if (title == null) {
			super.setTitle(currentPath);
		}
		Enumeration e = null;
		FileConnection conn = null;

		// Rows are cleared before the source is chosen, so a failed open leaves only the ".." row.
		deleteAll();
		if ("/".equals(currentPath)) {
			append("..", folderIcon);
			e = FileSystemRegistry.listRoots();
		} else {
			try {
				conn = (FileConnection) Connector.open("file:///" + currentPath);

				e = conn.list();
			} catch (IOException ioe) {
				ErrorReporter.showError(ioe);
			}
			append("..", folderIcon);
		}
		if (e == null) {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ioe) {
					ErrorReporter.showError(ioe);
				}
			}
			return;
		}
		while(e.hasMoreElements()) {
			String next = (String) e.nextElement();
			// Entries ending in '/' are directories and are always shown, while files must pass
			// matchesFilter.
			if (next.charAt(next.length() - 1) == '/') {
				append(next, folderIcon);
			} else {
				if (matchesFilter(next)) {
					append(next, fileIcon);
				}
			}
		}
		if (conn != null)
			try {
				conn.close();
			} catch (IOException ioe) {
				ErrorReporter.showError(ioe);
			}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.equals(SELECT_COMMAND)) {
			List l = (List) d;
			// The name is stored in a field before the worker starts, and the worker reads it
			// later.
			selectedName = l.getString(l.getSelectedIndex());
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// directories and ".." are navigated, anything else is picked as the result
					if (selectedName.equals("..") || selectedName.charAt(selectedName.length() - 1) == '/') {
						if (currentPath.equals("/")) {
							if (selectedName.equals("..")) {
								return;
							}
							// A root name becomes the whole path.
							currentPath = selectedName;
						} else {
							if (selectedName.equals("..")) {
								// The search starts before the trailing slash to drop the last
								// segment. For example, "E:/docs/img/" finds the slash at 7 and
								// becomes "E:/docs/", while "E:/" finds none and goes back to the
								// roots.
								int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
								if (index != -1) {
									currentPath = currentPath.substring(0, index + 1);
								} else {
									currentPath = "/";
								}
							} else {
								// Directory names carry their own trailing slash, so appending
								// keeps the path slash-terminated.
								currentPath += selectedName;
							}
						}
						reload();
					} else {
						confirmSelection();
					}
				}
			});

			thread.start();
		} else {
			//otherwise, delegate it to observer
			commandListener.commandAction(c, d);
		}
	}

	/**
	 * Storing the title stops loadEntries from replacing it with the path.
	 */
	public final void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	/**
	 * Case-insensitive substring test, since setFilters lowercases the filters, so ".mp3" matches
	 * "Song.MP3". Null or empty filters let every file through.
	 */
	private boolean matchesFilter(String file) {
		if (filters == null) {
			return true;
		}
		if (filters.length == 0) {
			return true;
		}
		String fileLowCase = file.toLowerCase();
		for (int i = 0; i < filters.length; i++) {
			if (fileLowCase.indexOf(filters[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	public final String getSelectedUrl() {
		return selectedUrl;
	}

	public final void setFilters(String[] filters) {
		this.filters = filters;
		for(int i = 0;i < this.filters.length;i++) {
			this.filters[i] = this.filters[i].toLowerCase();
		}
	}

	public final void setCommandListener(CommandListener l) {
		commandListener = l;
	}
	
	private void confirmSelection() {
		selectedUrl = "file:///" + currentPath + selectedName;
		if (commandListener != null) {
			commandListener.commandAction(SELECT_COMMAND, this); 
		}
	}
}
