/*
 * Modal SWT window that lists the context's keys in a sortable four-column table and hosts the
 * add, generate, remove and done actions. open builds the shell with the top toolbar, the table
 * and the bottom bar, then runs its own event loop until the shell is disposed. The action classes
 * and the remove-result listener reach back into this dialog's package-level fields: they read the
 * shell, table and context, and after a change they replace keys and the viewer input. Removal
 * ends in RemoveKeyResultListener, which parses the server reply and refreshes the table on the UI
 * thread.
 */
package keymanager;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ManageKeysDialog extends Dialog {

	Composite        _composite;
	Context          _context;
	
	/**
	 * The context supplies the key list, display and session used by the actions; it must be set
	 * before any action runs, since they read it only when triggered.
	 */
	public ManageKeysDialog(Shell parent, Context ct) {
		super(parent);
		_context      = ct;
	}

	/**
	 * Key list currently shown; it is loaded in createControls, replaced after an add or remove,
	 * and always passed to the viewer, whose content provider casts it to Vector.
	 */
	Vector keys;
	Shell shell;
	Display display;
	ToolBar toolBar;
	ToolBarManager manager;
	private ToolBar bottomBar;
	private ToolBarManager bottomManager;
	/**
	 * Column titles in display order; indexes 0 to 3 must match the switch cases in the label
	 * provider and KeysSorter, and RemoveKeyAction reads cells 0 to 2 as id, method and type.
	 */
	String colNames[]={"Id", "Method", "Type", "Source"};
	Table table;
	TableViewer tableViewer;

	/**
	 * Each action only stores a reference to this dialog here, while it is still being
	 * constructed; its fields are read later, when the action runs.
	 */
	Action actionGenKey    = new GenKeyAction(this,"Generate key");
	Action actionAddKey    = new AddKeyAction(this,"Add key");
	Action actionRemoveKey = new RemoveKeyAction(this,"Remove key");
	Action actionDone      = new DoneAction(this,"Done");

        Table nstable;
	protected Object value;
	Vector bindings;
	private Shell parent;
	
	/**
	 * Orders keys by one column. Each header click installs a fresh sorter, so the order is always
	 * ascending and a second click on the same header does not reverse it.
	 */
	static class KeysSorter extends ViewerSorter {
	    private String property;
	    private int    propertyIndex;
	    final ManageKeysDialog dialog;

	    /**
	     * Finds the column index for the title; an unknown title throws IllegalArgumentException,
	     * so callers pass entries of colNames.
	     */
	    public KeysSorter(final ManageKeysDialog dialog, String sortByProperty){
		this.dialog = dialog;
		for (int i = 0; i < dialog.colNames.length; i++) {
		    if (dialog.colNames[i].equals(sortByProperty)) {
			property = sortByProperty;
			propertyIndex = i;
			return;
		    }
		}
		throw new IllegalArgumentException("Unrecognized property: " + sortByProperty);
	    }

	    /**
	     * Ascending, in plain String order of the chosen column.
	     */
	    public int compare(Viewer viewer, Object e1, Object e2) {
		Key key1 = (Key) e1;
		Key key2 = (Key) e2;
		// The comparison is lexicographic, so an id of "10" sorts before "9".
		switch (propertyIndex) {
		case 0:
		    return key1.id.compareTo(key2.id);
		case 1:
		    return key1.method.compareTo(key2.method);
		case 2:
		    return key1.type.compareTo(key2.type);
		case 3:
		    return key1.source.compareTo(key2.source);
		default:
		    return 0;
		}
	    }
	}



	/**
	 * Bottom toolbar holding only the Done action; it is created last, so it sits below the table
	 * in the one-column grid.
	 */
	public void createBottomBar() {
		bottomBar     = new ToolBar(this.shell, SWT.RIGHT | SWT.FLAT);
		bottomManager = new ToolBarManager(bottomBar);
		bottomManager.add(actionDone);
		bottomManager.add(new Separator());
		bottomManager.update(true);

	}
	public void createControls() {
		// Without SWT.MULTI only one row can be selected, which RemoveKeyAction relies on when it
		// reads getSelectionIndex.
		table = new Table(this.shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn      id = new TableColumn(table, SWT.LEFT);
		id.setText(this.colNames[0]);
		id.setWidth(50);

		TableColumn  method = new TableColumn(table, SWT.LEFT);
		method.setText(this.colNames[1]);
		method.setWidth(50);

		TableColumn    type = new TableColumn(table, SWT.LEFT);
		type.setText(this.colNames[2]);
		type.setWidth(60);

		TableColumn  source = new TableColumn(table, SWT.LEFT);
		source.setText(this.colNames[3]);
		source.setWidth(40);



		table.pack();
		this.shell.pack();

		// The viewer wraps the existing table, so the four columns created above become its
		// columns.
		tableViewer = new TableViewer(table);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

		tableViewer.setContentProvider(new IStructuredContentProvider() {
				public void dispose() {
				}
				// The input must be a Vector; its elements, expected to be Key objects, become the
				// rows.
				public Object[] getElements(Object inputElement) {
					Vector v = (Vector) inputElement;
					return v.toArray();
				}

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
			});

		tableViewer.setLabelProvider(new ITableLabelProvider() {
                        public void addListener(ILabelProviderListener listener) {
                        }
                        public void dispose() {
                        }
                        public Image getColumnImage(Object element, int columnIndex) {
                                return null;
                        }
                        // The column index picks the field in colNames order; any index beyond 3
                        // yields null.
                        public String getColumnText(Object element, int columnIndex) {
                                Key key = (Key) element;
                                switch (columnIndex) {
                                case 0:
                                        return key.id;
                                case 1:
                                        return key.method;
                                case 2:
                                        return key.type;
				case 3:
                                        return key.source;
                                }
                                return null;
                        }
                        public boolean isLabelProperty(Object element, String property) {
                                return false;
                        }
                        public void removeListener(ILabelProviderListener listener) {
                        }
                });

		tableViewer.setColumnProperties(colNames);


		// Each header click replaces the viewer's sorter with one for that column, which re-sorts
		// the rows.
		id.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event event) {
                                tableViewer.setSorter(new KeysSorter(ManageKeysDialog.this, colNames[0]));
                        }
                });

		method.addListener(SWT.Selection, new Listener() {
		    public void handleEvent(Event event) {
			tableViewer.setSorter(new KeysSorter(ManageKeysDialog.this, colNames[1]));
		    }
		});

		type.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        tableViewer.setSorter(new KeysSorter(ManageKeysDialog.this, colNames[2]));
                    }
                });

		source.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        tableViewer.setSorter(new KeysSorter(ManageKeysDialog.this, colNames[3]));
                    }
                });


		// Initial load of the key list; the add and remove paths reload it the same way after a
		// change.
		keys = _context.getKeys();
		tableViewer.setInput(keys);

		// The shell is already opened here; open later resizes, packs and opens it again.
		this.shell.pack();
		this.shell.open();
	}

	public void createToolbar() {

		// Top toolbar with add and generate, a separator, then remove; it is created first, so it
		// sits above the table.
		toolBar = new ToolBar(this.shell, SWT.RIGHT | SWT.FLAT);

		manager = new ToolBarManager(toolBar);
		manager.add(actionAddKey);
		manager.add(actionGenKey);
		manager.add(new Separator());
		manager.add(actionRemoveKey);
		manager.update(true);

	}

	/**
	 * Disposing the shell ends the event loop in open, which then returns.
	 */
	public void disposeDialog() {
		this.shell.dispose();
	}

	/**
	 * Handles the server's answer to the remove-key request that RemoveKeyAction sends.
	 */
	class RemoveKeyResultListener implements ExecutorCallbacksListener {
		public void dataAvailable(Executor ex, String request, BufferedReader response) {
			Document doc=null;
			// A reply that cannot be read or parsed shows the same warning as a refused removal
			// and stops.
			try {
				SAXBuilder builder   = new SAXBuilder();
				// do not resolve external entities from the server response
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = builder.build(response);
			} catch (JDOMException e) {
				// syncExec runs the message box on the display's UI thread, where SWT widgets must
				// be used, and waits until that block has finished.
				_context.getDisplay().syncExec(
							       new Runnable () {
								       public void run() {
									       MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
									       messageBox.setMessage("Cannot delete key!");
									       messageBox.open();
								       }
							       }
							       );
				return;
			} catch (IOException e) {
				_context.getDisplay().syncExec(
							       new Runnable () {
								       public void run() {
									       MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
									       messageBox.setMessage("Cannot delete key!");
									       messageBox.open();
								       }
							       }
							       );
				return;
			}
			// Expects a keychain child holding a removekey element whose attributes report the
			// status of each direction and name the removed key.
			Element rootNode   = doc.getRootElement();
			Element keychain   = rootNode.getChild("keychain");
			Element remkey     = keychain.getChild("removekey");
			String encstatus   = remkey.getAttributeValue("encryption");
			String decstatus   = remkey.getAttributeValue("decryption");
			final String method= remkey.getAttributeValue("method");
			final String id    = remkey.getAttributeValue("id");
			// The type is inferred from which status attribute is present. Only decryption gives
			// "decryption", and only encryption gives "encryption"; both or neither leaves it
			// null.
			String   nftype    = null;
			if      (encstatus == null && decstatus != null) nftype = "decryption";
			else if (encstatus != null && decstatus == null) nftype = "encryption";
			
			final String type  = nftype;
                        // Removal counts as done only if every present status equals "removed".
                        // For example, encryption="removed" with no decryption attribute removes
                        // the key, while encryption="failed" shows the warning. With neither
                        // attribute, the key is removed with a null type.
                        if (
			    (encstatus != null && !encstatus.equals("removed")) ||
			    (decstatus != null && !decstatus.equals("removed"))
			    ) {
				_context.getDisplay().syncExec(
							       new Runnable () {
								       public void run() {
									       MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
									       messageBox.setMessage("Cannot delete key!");
									       messageBox.open();
								       }
							       }

							       );
                        }
			else {
				_context.getDisplay().syncExec(
							       new Runnable () {
								       public void run() {
									       // Rebuilds the key from the reply's id, method and type
									       // only, the same fields Key.equals compares. It then
									       // drops the key from the context and refreshes the
									       // table from the context's list.
									       Key rk = new Key();
									       rk.id     = id;
									       rk.method = method;
									       rk.type   = type;
									       _context.removeKey(rk);
									       MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
									       messageBox.setMessage("Key deleted!");
									       messageBox.open();
									       keys = _context.getKeys();
									       tableViewer.setInput(keys);

								       }
							       }
							       );

			}
		}
	}


	/**
	 * Builds and shows the window, then blocks in its own event loop; the return value is always 0
	 * and carries no result.
	 */
	public int open() {

		parent     = getParentShell();
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		shell      = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Manage Keys");
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);

		createToolbar();
		createControls();
		createBottomBar();

		// The minimum size keeps the later pack from shrinking the window below 480 by 380.
		shell.setMinimumSize(480, 380);
		shell.setSize(480, 380);
		shell.pack();
		shell.open();

		// Centres the dialog on the parent. With parent bounds x=100, y=100, 800 by 600 and a 480
		// by 380 dialog, the location is (260, 210); the integer division truncates toward zero.
		Rectangle shellBounds     = parent.getBounds();
		Point     dialogSize      = shell.getSize();
		shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x) / 2,
				  shellBounds.y + (shellBounds.height - dialogSize.y) / 2);
		display   = shell.getDisplay();
		// Dispatches pending events and sleeps when there are none, until the Done action or the
		// window close disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return 0;
	}
}
