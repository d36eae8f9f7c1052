/*
 * Runs a modal SWT dialog for editing a table of namespace prefix/URI pairs taken from the
 * Context, saving and loading them as files, and committing them to a server. open() builds the
 * shell with a toolbar, the table and a bottom bar, then runs its own event loop until the shell
 * is disposed. The table rows are backed by the Vector of NSBinding objects from the context: cell
 * edits change those objects in place, and the toolbar actions add or remove them. Commit sends
 * one XML request that unbinds everything and then binds each row, and NamespaceBindingsListener
 * applies each successful result to the Context before closing the dialog.
 */
package alvador;

import application.Context;
import application.Executor;
import application.ExecutorCallbacksListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ManageNamespacesDialog extends Dialog
{
  Composite _composite;
	Context _context;
	/**
	 * Sorts the table by one column, picked by its header name. The constructor turns the name
	 * into its index in colNames and throws IllegalArgumentException for any other name. Because
	 * String.compareTo is used, the order is case-sensitive, so "Xs" sorts before "xs".
	 */
	class BindSorter extends ViewerSorter
  { 
    private int propertyIndex;
    private String property;
  	public BindSorter(String sortByProperty) 
  	{
  		for(int i=0; i<colNames.length; i++) {
  			if(colNames[i].equals(sortByProperty)) {
  				property = sortByProperty;
  				propertyIndex = i;
  				return;
  			}
  		}
  		throw new IllegalArgumentException("Unrecognized property: "+sortByProperty);
  	}
      
    public int compare(Viewer viewer, Object e1, Object e2)
    { 
    	NSBinding bind1 = (NSBinding)e1;
    	NSBinding bind2 = (NSBinding)e2;
    	switch(propertyIndex)
    	{
    		case 0:
    			return bind1.prefix.compareTo(bind2.prefix);
    		case 1:
    			return bind1.uri.compareTo(bind2.uri);
    		default:return 0;
    	}
    }
    
  }
	/**
	 * Only stores the context; no widgets exist until open() is called.
	 */
	public ManageNamespacesDialog(Shell parent,Context ct)
	{
		super(parent);
		_context=ct;
	}
	
  private ToolBar bottomBar;
  private ToolBarManager bottomManager;
	protected Object value;
  private Shell parent;
  Shell shell; 
  ToolBarManager manager;
 
  TableViewer tableViewer;
  /**
   * This is the same Vector object returned by _context.getNSBindings() and given to the viewer as
   * its input, so the add, remove and load actions change it directly.
   */
  Vector bindings;
  /**
   * Serves as the header text, as the cell-modifier property names and as the sorter keys. Index 0
   * is the prefix and index 1 is the URI.
   */
  String[]  colNames  = {"Prefix","URI"};
  Table nstable, table;
  ToolBar toolBar;
  /**
   * Set in open() before the event loop starts. The listener callbacks use it to run UI code
   * through syncExec.
   */
  Display display;

  /**
   * Appends a placeholder binding that the user is expected to edit. If the placeholder text is
   * left unchanged, it is committed as it stands. refresh(false) reloads the rows without
   * relabelling the existing ones.
   */
  Action actionAddNew = new Action("New binding")
  {  	
  	public void run()
  	{
  		NSBinding bind = new NSBinding("<prefix>","<uri>");
  		bindings.add(bind); 
  		tableViewer.refresh(false);
  	}
  };  
  
  
  
  
  /**
   * Disposing the shell ends the loop in open(). Any cell edits already written into the NSBinding
   * objects stay in them.
   */
  Action actionCancel = new Action("Cancel")
  {  	
  	@SuppressWarnings("deprecation")
		public void run()
  	{  		
  		MessageBox messageBox = new MessageBox(shell,SWT.YES | SWT.NO);
  		messageBox.setText("Cancel changes"); 
  		messageBox.setMessage("Are you sure to cancel any changes made ?");
  		if(messageBox.open()==SWT.YES) {
    		shell.dispose();
  		}
  	}
  };
  
  
  /**
   * Handles the server answer to a commit. If the answer cannot be parsed or has no sessionId, it
   * shows an error and stops. Otherwise it walks each action element in document order, where
   * exitCode "200" means success. Because the request lists nsunbindall first, processing in order
   * clears the context before the new bindings are added, as long as the answer keeps that order.
   */
  class NamespaceBindingsListener implements ExecutorCallbacksListener 
  {
	  public void dataAvailable(Executor ex,String request,BufferedReader response)
	  {
			Document doc=null;
			try
      {
				doc=new SAXBuilder().build(response);
      } catch (final JDOMException e)
      {
      	// SWT widgets may only be touched on the UI thread, and this callback can come from the
      	// Executor, so the message box is posted through syncExec.
      	display.syncExec(new Runnable(){
    			public void run(){
    			  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
    			  	messageBox.setText("Error"); 
    				messageBox.setMessage("Received invalid answer from server");
    				messageBox.open();
    			}});  
      	return;
      }catch(final IOException e)
      {
      	display.syncExec(new Runnable(){
    			public void run(){
    			  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
    			  	messageBox.setText("Error"); 
    				messageBox.setMessage("Received invalid answer from server");
    				messageBox.open();
    			}});  
      	return;
      } 

			Element rootNode=doc.getRootElement();
			String sid=rootNode.getAttributeValue("sessionId");
			Element requests=rootNode.getChild("requests");
			
		  if(sid==null){
		  	// If the dialog has already been closed, there is nothing left to show the error on,
		  	// so the method returns without a message.
		  	if(display==null || display.isDisposed())
		  		return;
		  	display.syncExec(new Runnable(){
    			public void run(){
    			  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
    			  	messageBox.setText("Error"); 
    				messageBox.setMessage("Received invalid answer from server");
    				messageBox.open();
    			}});  
  	
	      return;
	  	}			
		  
			// Each child is expected to carry a type attribute and a result child with an exitCode
			// attribute.
			Iterator resultiter=requests.getChildren().iterator();
			
  		while(resultiter.hasNext()){
  			Element action=(Element)resultiter.next();	
  			Element result=action.getChild("result");
  			
  			String type=action.getAttributeValue("type");
  			
  			String exitCode=result.getAttributeValue("exitCode");
  			
  			final String prefix=action.getAttributeValue("prefix");
  			final String uri=action.getAttributeValue("uri");
  			
  			
  			// A failed action shows a message but does not stop the loop, so the remaining actions
  			// are still applied to the context.
  			if(type.equals("nsunbindall") && !exitCode.equals("200")) {
  				display.syncExec(new Runnable() {
          			public void run(){
          		  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
          		  	messageBox.setText("Error"); 
          				messageBox.setMessage("Cannot unbind previous namespaces bindings");
          				messageBox.open();
          			}});  
  			}
  			else if(type.equals("nsunbindall") && exitCode.equals("200")) {
  				_context.clearBindings();
  			}
  			else if(type.equals("nsbind") && exitCode.equals("200")) {
  				NSBinding nsbind = new NSBinding(prefix,uri);
  				_context.addBinding(nsbind);
  			}
  			else if(type.equals("nsbind") && !exitCode.equals("200")) {
  				
  				display.syncExec(new Runnable()
  				{
	  			  	public void run(){
	  		  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
	  		  	messageBox.setText("Error"); 
	  				messageBox.setMessage("Cannot bind namespace, prefix:"+prefix+" uri:"+uri);
	  				messageBox.open();
	  			}});
  			}
  		}
  		
  		// Runs after the loop even if some actions failed. disposeDialog() then ends the event
  		// loop in open().
  		display.syncExec(new Runnable(){
			public void run(){
			  	MessageBox messageBox = new MessageBox(shell,SWT.OK);
			  	messageBox.setText("Done"); 
				messageBox.setMessage("All changes committed to server");
				messageBox.open();
				disposeDialog();
			}});
	  }
  };
  
  /**
   * Checks the displayed text of column 0 in each row and returns false at the first repeat. For
   * rows "a", "b", "a" it returns false at the third row. The match is exact and case-sensitive,
   * and two empty prefixes also count as duplicates.
   */
  public boolean checkDuplicates() 
  {
		Vector prefixes=new Vector();
		for(int i=0;i<table.getItemCount();i++) {
			TableItem item = table.getItem(i);
			String prefix=item.getText(0);
			if(prefixes.contains(prefix))
				return false;
			prefixes.add(prefix);
		}
		return true;
	}
  
  /**
   * Blocks the commit when prefixes repeat. After confirmation it builds the request and starts
   * the Executor; the results arrive later in NamespaceBindingsListener.
   */
  Action actionCommit = new Action("Commit changes")
  {  	
  	@SuppressWarnings("deprecation")
		public void run()
  	{
  		if(!checkDuplicates()) {
  			MessageBox messageBox = new MessageBox(shell,SWT.OK);
  		  	messageBox.setText("Error"); 
  			messageBox.setMessage("There are duplicate prefixes, cannot continue.");
  			messageBox.open();
  			return;
  		}
  		MessageBox messageBox = new MessageBox(shell,SWT.YES | SWT.NO);
  		messageBox.setText("Commit changes to server"); 
  		messageBox.setMessage("Are you sure to commit namespace bindings changes to server?");
  		if(messageBox.open()==SWT.YES) {
  			Executor ex=new Executor(new NamespaceBindingsListener(),_context.getSession());
  			
  			Document doc=new Document();
  			Element rxq=new Element("roxannequery");
  			doc.setRootElement(rxq);
  			
  			// The login and password from the session are sent as attributes of the root element
  			// on every commit.
  			rxq.setAttribute("login", _context.getSession().getLogin());
  			rxq.setAttribute("password", _context.getSession().getPassword());
  			rxq.setAttribute("persistent", "true");
  			
  			// The sessionId is sent only when the session already holds one.
  			if(_context.getSession().getSessionId()!=null)
  			  rxq.setAttribute("sessionId", _context.getSession().getSessionId());
  			
  			Element requests=new Element("requests");
  			rxq.addContent(requests);
  			// Unbinding everything first makes the server's bindings end up as exactly the table
  			// rows that follow.
  			Element action=new Element("action");
  			action.setAttribute("type","nsunbindall");
  			requests.addContent(action);
	  	
  			// Rows are read in the order they are displayed, which is the sorted order if a column
  			// header has been clicked.
  			for(int i=0;i<table.getItemCount();i++) {
	  			TableItem item = table.getItem(i);
	  			String prefix=item.getText(0);
	  			String uri= item.getText(1);
	  			Element bindaction=new Element("action");
	  			bindaction.setAttribute("type", "nsbind");
	  			bindaction.setAttribute("prefix", prefix);
	  			bindaction.setAttribute("uri", uri);
	  			requests.addContent(bindaction);
  			}
  			  			
  			XMLOutputter op=new XMLOutputter();
  			String query=op.outputString(doc);	
  			ex.setQuery(query);
  			ex.start();
  		}
    }
  };
  
  
  
  
  
  /**
   * The binding is removed by the item's data object rather than by its position, so this works
   * under any sort order. Nothing is removed when no row is selected.
   */
  Action actionDelete = new Action("Remove selected")
  {  	
  	@SuppressWarnings("deprecation")
		public void run()
  	{
  		int index = table.getSelectionIndex();
  		
  		if(index<0) {
  			return; 
  		}  	
  		MessageBox messageBox = new MessageBox(shell,SWT.YES | SWT.NO);
  		messageBox.setText("Confirmation"); 
  		messageBox.setMessage("Are you sure to remove the binding with prefix "+table.getItem(index).getText(0)+" ?"+
  				"\n(Changes will be effective when you press the Commit button)");
  		if(messageBox.open()==SWT.YES) {  			
  			// The binding leaves the bound Vector and the refresh drops its row; commit and save
  			// both read the table rows.
  			bindings.remove(table.getItem(index).getData());
  			tableViewer.refresh(false);
  			  			
  		}
    }
  };
  
  /**
   * Appends the file's pairs to the existing rows instead of replacing them. The file holds
   * repeated prefix and URI strings written with writeUTF, as saveBindings produces. A path that
   * does not exist is ignored without a message. If the file ends after a prefix with no URI, that
   * prefix is dropped.
   */
  final void loadBindings(){
  	DataInputStream in=null;
  	try {
  		FileDialog fd = new FileDialog(shell, SWT.OPEN);
  		fd.setText("Load bindings from file");
  		fd.setFilterPath(System.getProperty("os.path"));
  		String[] filterExt = {"*.rxb","*.*"};
  		fd.setFilterExtensions(filterExt);
  		String selected=fd.open();
  		if(selected==null)
  			return;
  		File file=new File(selected);  		
  		if(file.exists()) {
  			in=new DataInputStream(new FileInputStream(file));  			
  			while(true) {			
  				String prefix=in.readUTF();
  				String uri = in.readUTF();							
  				bindings.add(new NSBinding(prefix,uri));
  				tableViewer.refresh(false);
  			}  			
  		}
  	}
  	catch(IOException e) {
  		// reading stops at the end of the file
  	}  	
  	finally {
  		try {
  			if(in!=null) in.close();  			
  		}
  		catch(IOException e){
  			e.printStackTrace();
  		}
  	}  		
  }
  
  
  
  
  Action actionLoad = new Action("Load from file"){
  	public void run() {
  		loadBindings();  		
  	}
  };
  
  /**
   * Writes each row as a prefix string followed by a URI string, both with writeUTF. There is no
   * count header, so loadBindings reads until the end of the file.
   */
  final void saveBindings() {  	
  	DataOutputStream out=null;
  	try {
  		FileDialog fd = new FileDialog(shell, SWT.SAVE);
  		fd.setText("Save bindings to file");
  		fd.setFilterPath(System.getProperty("os.path"));
  		String[] filterExt = {"*.rxb","*.*"};
  		fd.setFilterExtensions(filterExt);
  		String selected=fd.open();
  		if(selected==null)
  			return;
  		
  		File file=new File(selected);  		
  		out=new DataOutputStream(new FileOutputStream(file));
  		for(int i=0;i<table.getItemCount();i++) {
  			TableItem item=table.getItem(i);
  			out.writeUTF(item.getText(0));
  			out.writeUTF(item.getText(1));
  		}
  	}
  	catch(IOException e){
  		MessageBox messageBox = new MessageBox(shell,SWT.OK);
  		messageBox.setText("Error");
  		messageBox.setMessage("Cannot save bindings to file");
  		messageBox.open();
  	}
  	finally {
  		try {
  			if(out!=null) out.close();
  		}
  		catch(IOException e) { e.printStackTrace(); }
  	}  		
  }
  Action actionSave = new Action("Save to file") {
  	public void run() {
  		saveBindings();
  	}
  };
  
  /**
   * Built after createControls, so the GridLayout places it below the table.
   */
  public void createBottomBar() {  	   	
  	bottomBar = new ToolBar(shell, SWT.FLAT|SWT.RIGHT);
  	bottomManager = new ToolBarManager(bottomBar);
  	bottomManager.add(actionCommit);
  	bottomManager.add(new Separator());
  	bottomManager.add(actionCancel);   	
  	bottomManager.update(true);
  	
  }

  /**
   * Needs shell to exist already, so it must run from open(). The TableViewer wraps the Table
   * built here instead of creating its own.
   */
  public void createControls()
  {  		  		
		table=new Table(shell,SWT.FULL_SELECTION|SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		table.setLinesVisible (true);
		table.setHeaderVisible (true);
		TableColumn prefix= new TableColumn(table, SWT.LEFT);
		prefix.setText(colNames[0]);
		
		TableColumn uri= new TableColumn(table,SWT.NONE);
		uri.setText(colNames[1]);
		
		prefix.setWidth(100);
		uri.setWidth(360);		
		table.pack();
		shell.pack();
		
	  tableViewer=new TableViewer(table);

    tableViewer.getTable().setLinesVisible (true);
    tableViewer.getTable().setHeaderVisible (true);
    tableViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

    
    // The viewer input must be a Vector. Each refresh takes a fresh array snapshot of it.
    tableViewer.setContentProvider(new IStructuredContentProvider()
    {
    	public Object[] getElements(Object inputElement)
    	{
    		Vector v=(Vector)inputElement;
    		return v.toArray();
    	}
    	public void dispose()
    	{
    		
    	}
    	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    	{
    		
    	}
    });
    // Shows the prefix in column 0 and the URI in column 1. There are no images.
    tableViewer.setLabelProvider(new ITableLabelProvider()
    {    		
    	public void addListener(ILabelProviderListener listener)
    	{
    	}
    	public void removeListener(ILabelProviderListener listener)
    	{
    		
    	}
    	public String getColumnText(Object element, int columnIndex)
    	{
    		NSBinding bind=(NSBinding)element;
    		switch(columnIndex)
    		{
    			case 0: 
    				return bind.prefix;
    			case 1: 
    				return bind.uri;
    			default: return null;
    		}
    	}
    	public void dispose()
    	{
    		
    	}
    	public Image getColumnImage(Object element, int columnIndex)
    	{
    		return null;
    	}
    	public boolean isLabelProperty(Object element, String property)
    	{
    		return false;
    	}
    });

    //Create the cell editors
    CellEditor[] cellEditors = new CellEditor[4];
    cellEditors[0] = new TextCellEditor(table);
    cellEditors[1] = cellEditors[0];
    cellEditors[2] = cellEditors[0];
    cellEditors[3] = new CheckboxCellEditor(table);
    
    //Set the editors, cell modifier, and column properties
    tableViewer.setColumnProperties(colNames);
    // Because the column properties are colNames, the cell modifier receives "Prefix" or "URI" and
    // maps it back to a column index.
    tableViewer.setCellEditors(cellEditors);
    tableViewer.setCellModifier(new ICellModifier() {
    	public boolean canModify(Object element, String property)
    	{
    		return true;
    	}
    	public Object getValue(Object element, String property)
    	{
    		   		
    		int index=-1;
    		for(int i=0;i<colNames.length;i++) {
    			if(colNames[i].equals(property)) {
    				index=i;
    				break;
    			}
    		}
    		NSBinding bind=(NSBinding)element;
    		switch(index)
    		{
    			case 0: return bind.prefix;
    			case 1: return bind.uri;
    			default: 
    				return null;
    		}
    	}
    	// JFace can pass the TableItem instead of the element, so the item's data is unwrapped.
    	// The new text goes straight into the NSBinding, and update() redraws its row.
    	public void modify(Object element, String property, Object value)
    	{
    		int index=-1;
    		for(int i=0;i<colNames.length;i++) {
    			if(colNames[i].equals(property)) {
    				index=i;
    				break;
    			}
    		}
    		NSBinding bind=null;
    		if(element instanceof Item) {
    			final TableItem item = (TableItem) element;
    			bind = (NSBinding) item.getData();
    		}    			 
    		else 
    			bind=(NSBinding)element;
    		
    		switch(index)
    		{
    			case 0: bind.prefix = (String)value; break;
    			case 1: bind.uri =  (String)value; break;    			
    		}  		
    		tableViewer.update(bind, null);
    	}
    });
    // Each header click installs a new sorter. Clicking the same header again sorts the same way
    // again; it does not reverse the order.
    prefix.addListener(SWT.Selection, new Listener()
    {
		public void handleEvent(Event event)
		{
			tableViewer.setSorter(new BindSorter(colNames[0]));
		}
    });
    uri.addListener(SWT.Selection, new Listener()
    {
		public void handleEvent(Event event)
		{
			tableViewer.setSorter(new BindSorter(colNames[1]));
		}
    });
    
    // From here on, the table shows and edits the context's own Vector.
    bindings=_context.getNSBindings();
    
    tableViewer.setInput(bindings);
    
    
    
    shell.pack();
  	shell.open();
  }
  
  /**
   * Built before createControls, so it sits above the table.
   */
  public void createToolbar() {
  	
  	toolBar = new ToolBar(shell, SWT.FLAT|SWT.RIGHT);
  	manager = new ToolBarManager(toolBar);
  	manager.add(actionAddNew);
  	manager.add(actionDelete);
  	manager.add(new Separator()); 
  	manager.add(actionSave);
  	manager.add(actionLoad); 	
  	manager.update(true);
  	
  }
  
  public void disposeDialog()
  {
  	shell.dispose();
  }
  
  /**
   * The GridLayout has its default single column, so the toolbar, the table and the bottom bar
   * stack from top to bottom. The dialog is centred over the parent: for a parent at x=100 that is
   * 800 wide and a dialog 480 wide, x = 100 + (800 - 480) / 2 = 260. This method returns 0 only
   * after the shell has been disposed.
   */
  public int open()
  {

		parent=getParentShell();
		shell = new Shell(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shell.setText("Manage Namespace bindings");
		
		// Setup the layout manager
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		createToolbar();
		createControls();
		createBottomBar();
		shell.setMinimumSize(480, 380);
		shell.pack();

    // Open the dialog
		shell.open();
    // Centre the dialog over the parent shell
    Rectangle shellBounds = parent.getBounds();
    Point dialogSize = shell.getSize();

    shell.setLocation(
            shellBounds.x
            + (shellBounds.width - dialogSize.x) / 2,
            shellBounds.y
            + (shellBounds.height - dialogSize.y) / 2 );
  
    // Set up the event loop.
    display = shell.getDisplay();
    // Blocks the caller until Cancel, the commit result or the window close disposes the shell.
    while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
            // If no more entries in event queue
            display.sleep();
        }
    }
    return 0;
  }
  
}
