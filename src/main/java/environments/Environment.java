package environments;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/** Environment instance
 * 
 * Encapsulates an environment within the dom tree.
 * 
 *
 */
public class Environment {
    
    private boolean modifiedflag = false;
    
    private boolean writable = true;
    
    /**
     * Link state. 1 means alive, -1 means dead and 0 means unknown, as read by isAlive, isDead and
     * isUnknown.
     */
    private int linkState = 0;
    
    private Environment parentEnvironment;
    
    private String keyName;
    
    private String algorithm;
    
    private EnvironmentManager envManager;
    
    private Element rootNode;
    
    private Element baseNode;
    
    private String algorithmName;
    
    /** Starts up environment by registering its parent environment
     * manager. The manager holds all vital information for the sub-environment
     * and interactions with the session environment and the dom tree.
     * 
     * @param envmgr envManager base environment manager
     */
    public Environment( EnvironmentManager envmgr ) {
        this.envManager = envmgr;
    }
    
    /** Returns algorithm name
     * 
     * @return the algorithmName
     */
    public String getAlgorithm() {
        return algorithmName;
    }
    
    /** Returns base node
     * 
     * @return the baseNode
     */
    public Element getBaseNode() {
        return baseNode;
    }
    
    /** Returns environment manager
     * 
     * @return the envManager
     */
    public EnvironmentManager getEnvironmentManager() {
        return this.envManager;
    }

    /** Returns key name
     * 
     * @return the keyName
     */
    public String getKeyName() {
        return keyName;
    }
    
    /** Returns parent node. The parent node is the environment that is the direct
     * parent of the sub-environment
     * 
     * @return the parentEnvironment
     */
    public Environment getParent() {
        return parentEnvironment;
    }
    
    /** Returns root document holding the environment
     * 
     * @return returns root document
     */
    public Document getRootDocument() {
        // A root node with no parent is wrapped in a new Document. In JDOM, adding it makes that
        // document its parent, so a later call goes to the next branch instead of building another
        // document.
        if ( rootNode != null && rootNode.getParent() == null ) {
            Document doc = new Document();
            doc.addContent( rootNode );
            return doc;
        }
        else if ( rootNode != null && this != this.envManager.getRootEnvironment() ) {
            return this.rootNode.getDocument(); 
        }
        else
            return this.envManager.getRootEnvironment().getRootDocument();
    }
    
    /** Returns root node of the sub-environment
     * 
     * @return the rootNode
     */
    public Element getRootNode() {
        return rootNode;
    }
    
    /** Returns value of the environment state 
     * 
     * @return the environment's state
     */
    public int getStatus() {
        return linkState;
    }
    
    /** Returns whether the environment is alive or not
     * 
     * @return true if environment is alive, otherwise false
     */
    public boolean isAlive() {
        if ( linkState == 1 )
            return true;
        else
            return false;
    }
    
    /** Returns whether the environment was dead or not
     * 
     * @return true if the environment was dead, otherwise false
     */
    public boolean isDead() {
        if ( linkState == -1 )
            return true;
        else
            return false;
    }
    
    /** Returns modified flag value
     * 
     * @return the modifiedflag
     */
    public boolean isModified() {
        return modifiedflag;
    }
    
    /** Checks if environment is read only
     * 
     * @return true if environment is readonly, otherwise false
     */
    public boolean isReadonly() {
        return !writable;
    }
    
    /** Returns unknown state of the environment
     * 
     * @return returns true if the environment status is unknown, otherwise an environment
     * status was found.
     */
    public boolean isUnknown() {
        if ( linkState == 0 )
            return true;
        else
            return false;
    }

    /** Runs through all of the elements linking their environment values with the 
     * supplied environment instance
     * 
     * @param top top node link to the environment
     * @param env environment instance to link to
     */
    public void recursiveSetEnvironmentLink(Element top, Environment env) {
        
        // Child visiting stays off for the whole walk and is turned back on only after every
        // descendant is linked.
        top.setEnvironment(env);
        top.setVisitChildOff();
        
        Iterator childIterator = top.getChildren().iterator();
        
        while ( childIterator.hasNext() ) {
            
            Element child = (Element)childIterator.next();

            child.setEnvironment( env );
            
            // recurse
            child.getEnvironment().recursiveSetEnvironmentLink(child, env);
        }

        top.setVisitChildOn();
    }
    
    /** Sets environment's algorithm
     * 
     * @param algorithmName algorithm name
     */
    public void setAlgorithm(String algorithmName ) {
        this.algorithmName = algorithmName;
    }
    
    /** Sets environment state to alive
     */
    public void setAlive() {
        linkState = 1;
    }
    
    /** Sets environment's base node to supplied value
     *
     * @param base node that sub-environment is based on
     */
    
    public void setBaseNode(Element base) {
        this.baseNode = base;
    }
    
    /** Sets environment to dead
     *
     */
    public void setDead() {
        // The root is marked unsynced and modified before the state changes, so the next save
        // writes the tree without this environment.
        envManager.setRootUnSynced();
        envManager.getRootEnvironment().setModified();
        linkState = -1;
    }
    
    /** Sets environment manager
     * 
     * @param envmgr environment manager
     */
    public void setEnvironmentManager(EnvironmentManager envmgr) {
        this.envManager = envmgr;
    }
    
    /** Sets key name
     * 
     * @param keyName key name
     */
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
    
    /** Sets environment to modified and sets its parents as well as the 
     * root environment to modified and unsynced respectively.
     */
    public synchronized void setModified() {
	
	// Does nothing, not even setting the flag, without a manager or while notifications are off.
	// The root environment has no manager of its own.
	if ( envManager == null || (! envManager.enabledModifyNotify()) )
	    return;

        // Marks every ancestor up the parent chain, so a change deep in nested environments
        // reaches the root.
        if ( parentEnvironment != null )
            parentEnvironment.setModified();
        
        if ( parentEnvironment == envManager.getRootEnvironment() )
            ((RootEnvironment)parentEnvironment).setUnSynced();
        
        // A change on the root itself must also force a save.
        if ( this instanceof RootEnvironment )
            ((RootEnvironment)this).setUnSynced();
        
        modifiedflag = true;
    }
    
    /** Sets environment's parent
     * 
     * @param env parent environment
     */
    public void setParent( Environment env ) {
        this.parentEnvironment = env;
    }
    
    /** Sets environment to read only
     */
    public void setReadonly() {
        writable = false;
    }
    
    /** Sets environment's root node
     * 
     * @param root value of the environment's root node
     */
    public void setRootNode( Element root ) {
        this.rootNode = root;
    }
    
    /** Sets environment to unknown state
     */
    public void setUnknown() {
        linkState = 0;
    }
    
    /** Sets environment to unmodified state
     */
    public synchronized void setUnmodified() {
        modifiedflag = false;
    }
    
    /** Sets environment to writable
     */
    public void setWritable() {
        writable = true;
    }
    
    /** Goes through nodes checking values for the environment
     * 
     * @param theElement element being visited
     * @return the root node of the element's environment, or the element itself
     */
    public Element visitNode(Element theElement) {
        
        // Only encrypted nodes, with visiting enabled, are swapped for their decrypted root. All
        // other nodes come back unchanged.
        if ( (envManager != null) && envManager.isVisitNodeEnabled() && theElement.isEncryptedNode() ) {
            return envManager.setEnvironment(theElement);
        }
        
        return theElement;
    }
    
};
