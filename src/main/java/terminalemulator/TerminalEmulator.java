package terminalemulator;

import application.Context;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A console on a StyledText. Output is appended at the end; the user types after the prompt, and
 * text before the prompt cannot be changed. Enter hands the typed line to the listener, TAB
 * completes it from the context's word list.
 */
public class TerminalEmulator extends StyledText {
	private TerminalCallbacksListener listener;
	private Context context;
	private String prompt="";
	/**
	 * Offset where the text typed after the last prompt begins.
	 */
	private int inputStart=0;

	public TerminalEmulator(Composite parent, int style, TerminalCallbacksListener listener) {
		super(parent, style);
		this.listener=listener;
		addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Output is only appended at the end, so this refuses just the user's edits.
				if (e.start<inputStart) e.doit=false;
			}
		});
		addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent e) {
				if (!getEditable()) return;
				if (e.character=='\r' || e.character=='\n') {
					e.doit=false;
					enter();
				} else if (e.character=='\t' && e.stateMask==0) {
					e.doit=false;
					complete();
				} else if (e.character!=0 && getCaretOffset()<inputStart) {
					setCaretOffset(getCharCount());
				}
			}
		});
	}

	public void setContext(Context context) {
		this.context=context;
	}

	public void setPrompt(String prompt) {
		this.prompt=prompt;
	}

	/**
	 * Starts a new input line: a line break if the text does not end with one, then the prompt.
	 */
	public void showPrompt() {
		int count=getCharCount();
		if (count>0 && !getTextRange(count-1,1).equals("\n")) appendText("\n");
		outputText(new StyleRange(),prompt,SWT.COLOR_GREEN,SWT.BOLD);
		inputStart=getCharCount();
	}

	public void appendText(String text) {
		append(text);
		setCaretOffset(getCharCount());
		showSelection();
	}

	/**
	 * Appends text in a colour (an SWT.COLOR_* constant) and a font style (SWT.NORMAL or SWT.BOLD).
	 */
	public void outputText(StyleRange range, String text, int colour, int fontStyle) {
		range.start=getCharCount();
		range.length=text.length();
		range.foreground=getDisplay().getSystemColor(colour);
		range.fontStyle=fontStyle;
		appendText(text);
		setStyleRange(range);
	}

	private String getInput() {
		return getTextRange(inputStart,getCharCount()-inputStart);
	}

	/**
	 * An empty line just gives a new prompt.
	 */
	private void enter() {
		String line=getInput();
		setCaretOffset(getCharCount());
		if (line.trim().length()==0) showPrompt();
		else listener.onCommand(line);
	}

	/**
	 * On an empty line prints the context path. Otherwise the line is extended to the longest
	 * prefix that all matching words share; when it is already that long, the matches are listed.
	 */
	private void complete() {
		String line=getInput();
		if (line.trim().length()==0) {
			outputText(new StyleRange(),"\n"+context.getContextPath(),SWT.COLOR_CYAN,SWT.NORMAL);
			showPrompt();
			return;
		}
		String common=null;
		StringBuffer matches=new StringBuffer();
		Iterator words=context.getWordList().iterator();
		while (words.hasNext()) {
			String word=(String)words.next();
			if (!word.startsWith(line)) continue;
			matches.append("\n\t"+word);
			if (common==null) common=word;
			else {
				int i=line.length();
				while (i<common.length() && i<word.length() && common.charAt(i)==word.charAt(i)) i++;
				common=common.substring(0,i);
			}
		}
		if (common==null) return;
		if (common.length()>line.length()) {
			replaceTextRange(inputStart,line.length(),common);
			setCaretOffset(getCharCount());
		} else {
			outputText(new StyleRange(),matches.toString(),SWT.COLOR_GRAY,SWT.NORMAL);
			showPrompt();
			appendText(line);
		}
	}
}
