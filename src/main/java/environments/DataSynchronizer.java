package environments;

import sessions.Session;
import sessions.SessionManager;

/** Synchronizes environments with the dom tree
 * 
 * Periodically saves the session's updates when the root environment is
 * not synced, using the time interval set in the session manager registry.
 * 
 *
 */
public class DataSynchronizer extends Thread {

    /**
     * Sleep between save attempts, in milliseconds. The constructor replaces it with the registry
     * value "SyncTime", or 10000 if that is absent.
     */
    int sleeptime = 10000;

    private SessionManager smanager;
    
    /** Synchronizes data update
     * 
     * @param sm session manager instance
     */
    public DataSynchronizer(SessionManager sm) {
       smanager = sm;
        
       sleeptime = sm.getRegistry().getIntValue( "SyncTime", 10000 );
    }
    
    /** DataSynchronizer thread object
     * 
     */
    public void run() {
   	while ( true ) { 
	    // tryAcquire does not block. If the DOM is busy, this round is skipped and the next
	    // attempt comes after a full sleep.
	    if ( smanager.domAccess.tryAcquire() ) {
		// do a save to disk if there are updates and changes
		if ( smanager.getLastPerformer() != null ) {
		    // do we need to do an update
		    Session last = smanager.getLastPerformer();
		    // check whether the root is up to date
		    last.getEnvironmentManager().rootIsUpToDate();
		    // do save if necessary
		    if ( ! last.getRootEnvironment().getSyncedStatus() ) {
		        smanager.saveUpdates();
		    }
		}
		
		// Released only on the branch that took the permit.
		smanager.domAccess.release();
	    }
	    
	    
	    // sleep for now
	    try { sleep(this.sleeptime); } catch ( InterruptedException ie ) {;}
	}//end while
    }// run
}
