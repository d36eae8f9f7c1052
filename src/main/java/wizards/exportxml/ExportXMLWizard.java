/*
 * Holds the values the two export pages share and decides when Finish is allowed: SetExportPage
 * stores location and depth here, and DoExportPage reads them on entry and calls markFinished
 * after a successful export, which makes canFinish true.
 */
package wizards.exportxml;

import application.UserInterface;

import org.eclipse.jface.wizard.Wizard;

public class ExportXMLWizard extends Wizard {
	
	public SetExportPage setexport_page;
	public DoExportPage doexport_page;
	
	private UserInterface ui;
	
	// zmienne globalne
	public String location;
	public String method;
	public String keyID;
	/**
	 * Starts false and is only ever set to true, by markFinished; performFinish adds no work of
	 * its own.
	 */
	private boolean finished;
	private String depth;

	public ExportXMLWizard(UserInterface ui) {
		this.ui = ui;
		setWindowTitle("Export to XML");
		setNeedsProgressMonitor(true);
	}
	public void addPages() {
		setexport_page = new SetExportPage(ui.getContext());
		doexport_page = new DoExportPage(ui.getContext());
		
		addPage(setexport_page);
		addPage(doexport_page);
	}
	public boolean performFinish() {
		return true;
	}
	public boolean canFinish() {
		return finished;
	}

	// metody getter/setter
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String l) {
		location = l;
	}
	
	public void setDepth(String depth) {
		this.depth = depth;
	}
	
	public String getDepth() {
		return depth;
	}

	public void markFinished() {
		finished = true;
	}
}
