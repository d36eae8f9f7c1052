/*
 * Toolbar action that asks for confirmation, then sends the server a remove-key request for the
 * selected table row. The row's id, method and type cells are escaped into an XML query together
 * with the session's login, password and session id. An Executor carries the query with a
 * RemoveKeyResultListener, which handles the reply and refreshes the dialog.
 */
package keymanager;

import application.Executor;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

final class RemoveKeyAction extends Action {
	final ManageKeysDialog dialog;

	RemoveKeyAction(final ManageKeysDialog dialog, String name) {
		super(name);
		this.dialog = dialog;
	}

	// escapes a value for use inside a double-quoted XML attribute
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
			.replace("<", "&lt;").replace(">", "&gt;");
	}

	public void run() {
		int index = dialog.table.getSelectionIndex();
		// With no row selected there is nothing to remove, so no confirmation is shown.
		if (index < 0) return;
		final MessageBox messageBox = new MessageBox(dialog.shell, SWT.YES | SWT.NO);
		messageBox.setText ("Confirmation");
		messageBox.setMessage("Are you sure to remove the selected key?");
		if (messageBox.open() == SWT.YES) {
			TableItem selected  = dialog.table.getItem(dialog.table.getSelectionIndex());
			String    id_toRemove     = selected.getText(0);
			String    method_toRemove = selected.getText(1);
			String    type_toRemove   = selected.getText(2);
			String query          = new StringBuffer()
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<roxannequery login=\"")
				.append(escapeXml(dialog._context.getSession().getLogin()))
				.append("\" password=\"")
				.append(escapeXml(dialog._context.getSession().getPassword()))
				.append("\" sessionId=\"")
				.append(dialog._context.getSession().getSessionId())
				.append ("\" persistent=\"true\">")
				.append ("<keychain><removekey id=\"")
				.append (escapeXml(id_toRemove))
				.append ("\" method=\"")
				.append (escapeXml(method_toRemove))
				.append ("\" flag=\"")
				.append (escapeXml(type_toRemove))
				.append ("\"/></keychain>")
				.append ("</roxannequery>")
				.toString();
			// dialog.new binds the listener to this dialog, so the reply updates this dialog's
			// table and key list.
			Executor ex    = new Executor(dialog.new RemoveKeyResultListener(), dialog._context.getSession());
			ex.setQuery(query);
			ex.start();

		}
	}
}
