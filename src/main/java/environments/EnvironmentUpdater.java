package environments;

import java.util.Iterator;
import java.util.Vector;

import sessions.SessionManager;

/** Updates environments managed by the environment manager
 * 
 * 
 *
 */
public class EnvironmentUpdater extends Thread {

     Vector<Environment> envlist;

     SessionManager smanager;
     volatile boolean stopped = false;
     
     private int delaytime;
     
    /** Creates the updater with the delay between environment updates
     * taken from the session manager registry.
     * 
     * @param sm session manager instance
     */
    public EnvironmentUpdater(SessionManager sm) {
         smanager = sm;
         
         // Pause in milliseconds before each environment update. It comes from the registry value
         // "UpdaterDelay", or 500 if that is absent.
         delaytime = sm.getRegistry().getIntValue( "UpdaterDelay", 500 );
    }

    /** Halts environment updating
     */
    public synchronized void halt() {
                stopped = true;
    }

    /** Starts the environment updating instance. Each of the environments in the list
     * is updated in turn.
     */
    public void run() {

     	// Each pass takes a fresh list from the session manager and then suspends. Another pass
     	// runs only after the thread is resumed, unless halt was called.
     	while ( ! stopped ) {

    	  setEnvironmentList( smanager.getUpdaterList() );

        	if ( envlist != null ) {

            	    Iterator envIterator = envlist.iterator();

            	    while ( envIterator.hasNext() && ! stopped ) {
                	Environment todoenv = (Environment)envIterator.next();
                	try { sleep(this.delaytime); } catch (InterruptedException e) {}

                	// If the DOM is busy, the rest of this pass is abandoned, not retried.
                	if ( ! smanager.domAccess.tryAcquire() ) {
                    	    envlist = null;
                    	    break;
                	}

                updateEnvironment(todoenv);
                // Released after each environment so other threads can take the DOM between
                // updates.
                smanager.domAccess.release();
                	}
        	}

    	        envlist = null;

    	        this.suspend();
        }//end while
    }

    /** Sets environment list to inputted list
     * 
     * @param envs list of environments
     */
    public void setEnvironmentList( Vector<Environment> envs ) {

        // A null list means there is nothing to update in this pass.
        if ( envs == null ) {
          envlist = null;
        } 
        else {
          envlist = envs;
        }
    }

    /** Updates an environment
     * 
     * @param env environment to update
     */
    public void updateEnvironment( Environment env ) {
        env.getEnvironmentManager().updateEnvironment( env );
    }

    
    
};
