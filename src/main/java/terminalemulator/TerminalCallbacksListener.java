package terminalemulator;

import application.Context;

/**
 * Receives the lines entered in a TerminalEmulator.
 */
public interface TerminalCallbacksListener {
	/**
	 * Called on the display thread with the text typed after the prompt when Enter is pressed.
	 */
	public void onCommand(String commandline);

	public Context getContext();
}
