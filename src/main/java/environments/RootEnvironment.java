package environments;

import org.jdom.Document;

/** Root of the environment tree
 * 
 * 
 *
 */
public class RootEnvironment extends Environment {

    /**
     * Starts synced. The manager marks it unsynced on changes, and setRootSynced resets it.
     */
    private boolean syncedOnDisk = true;
    private Document rootDocument;

    /** Starts up root environment
     * 
     */
    public RootEnvironment() {
       // With no manager, setModified on the root itself always returns at once.
       super( null );
    }

    /** Sets environemtn to synced
     */
    public void setSynced() {
       syncedOnDisk = true;
    }

    /** Sets environeemt to unsynced
     */
    public void setUnSynced() {
       syncedOnDisk = false;
    }

    /** Returns whether the environment is synced or not
     * 
     * @return true if synced, otherwise false
     */
    public boolean getSyncedStatus() {
       return syncedOnDisk;
    }

    /** Returns the root document for the environment
     * 
     * @return Document root document
     */
    public Document getRootDocument() {
        // Replaces the Environment lookup and returns the stored document, null until
        // setRootDocument is called.
        return rootDocument;
    }
    
    /** Sets root document
     * 
     * @param doc root document
     */
    public void setRootDocument(Document doc) {
        rootDocument = doc;
    }

};
