package debug;

import java.text.DateFormat;
import java.util.Date;

/** Debug message class
 * 
 * This creates a debugging message and then decides whether it should
 * be printed or not. 
 * 
 *
 */
public class Debuginfo {
    /**
     * Shared by every message. A message prints only when its level, after removing the 10 offset,
     * is at or above this value. The default of 0 lets all levels print.
     */
    private static int debuglevel = 0;
    
    /** Debuging message format
     * 
     * This creates the debugging message and allows for specific format for the message.
     * If the message's priority is below the debug level the message is not displayed.
     * 
     * @param level debug level of message, plus 10 to suppress the trailing newline
     * @param message debug message
     */
    public Debuginfo(int level, String message) {
	
	boolean noNewLine = false;

	String levelstring = null;

	// Levels of 10 and up only suppress the newline. For example, 12 prints as a warning with no
	// newline. Only one 10 is removed, so 22 prints as verbose.
	if (level >= 10) {
	    level -= 10;
	    noNewLine = true;
	}


        if ( level >= debuglevel ) {
	    // Build the leader string
	    switch ( level ) {
		    // Leaders are padded to one width so the timestamps and messages line up.
		    case 0: levelstring = "<bogus>    "; break;
		    case 1: levelstring = "<info>     "; break;
		    case 2: levelstring = "<warning>  "; break;
		    case 3: levelstring = "<alert>    "; break;
		    case 4: levelstring = "<critical> "; break;
		    case 5: levelstring = "<fatal>    "; break;
		    default: levelstring = "<verbose>  "; break;
	    }

	    Date d = new Date();
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
		    DateFormat.MEDIUM);
	    String td = df.format(d);

	    if ( !noNewLine ) {
		System.out.println( levelstring + "[" + td + "] :: " + message );
	    }
	    else {
		System.out.print( levelstring + "[" + td + "] :: " + message );
	    }
        }
    }
    
    /** Sets debug level
     * 
     * @param level debug level
     */
    public static void setDebugLevel(int level) {
	Debuginfo.debuglevel = level;
    }
    
    /** Gets debug level
     * 
     * @return debug level
     */
    public static int getDebugLevel() {
	return Debuginfo.debuglevel;
    }

};
