package terminalemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.Context;
import application.UserInterface;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys are sent as SWT KeyDown events, so they take StyledText's own path to the terminal. The
 * window is built but not opened; it needs a display (Xvfb) and icons/ in the working directory.
 */
public class TerminalEmulatorTest {
	static UserInterface ui;
	static TerminalEmulator term;
	static Context context;

	@BeforeClass
	public static void createWindow() {
		ui=new UserInterface();
		ui.create();
		term=(TerminalEmulator)ui.getComposite().getChildren()[0];
		context=ui.getContext();
		ui.setupConnectedActions();
	}

	@Before
	public void newLine() {
		term.showPrompt();
	}

	static void type(TerminalEmulator t, String keys) {
		for (int i=0;i<keys.length();i++) {
			Event e=new Event();
			e.character=keys.charAt(i);
			e.keyCode=keys.charAt(i);
			t.notifyListeners(SWT.KeyDown,e);
		}
	}

	static String line() {
		String text=term.getText();
		return text.substring(text.lastIndexOf(" $> ")+4);
	}

	@Test
	public void enterHandsTheTypedLineToTheListener() {
		final Vector commands=new Vector();
		TerminalEmulator t=new TerminalEmulator(ui.getComposite(),SWT.MULTI,new TerminalCallbacksListener() {
			public void onCommand(String commandline) {
				commands.add(commandline);
			}
			public Context getContext() {
				return context;
			}
		});
		t.setPrompt("> ");
		t.showPrompt();
		type(t,"/*/a\r");
		assertEquals("[/*/a]",commands.toString());
		// The reply's listener shows the next prompt. An empty line runs nothing and gives a new one.
		t.showPrompt();
		type(t,"  \r");
		assertEquals(1,commands.size());
		assertTrue(t.getText().endsWith("> /*/a\n>   \n> "));
	}

	@Test
	public void backspaceStopsAtThePrompt() {
		String before=term.getText();
		type(term,"ab\b\b\b\b");
		assertEquals(before,term.getText());
	}

	@Test
	public void tabOnAnEmptyLinePrintsTheContextPath() {
		context.setContextPath("/*/company/");
		type(term,"\t");
		assertTrue(term.getText().endsWith("\n/*/company/\n $> "));
	}

	@Test
	public void tabCompletesToTheCommonPrefixThenListsTheMatches() {
		context.clearWords();
		context.addWord("/*/company/employee[1]");
		context.addWord("/*/company/employee[2]");
		context.addWord("/*/other");
		type(term,"/*/c\t");
		assertEquals("/*/company/employee[",line());
		type(term,"\t");
		assertTrue(term.getText().endsWith("\n\t/*/company/employee[1]\n\t/*/company/employee[2]\n $> /*/company/employee["));
		type(term,"x\t");
		assertEquals("/*/company/employee[x",line());
	}
}
