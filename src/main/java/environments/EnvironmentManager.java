package environments;

import debug.Debuginfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

import security.EncryptionException;
import security.KeyNotFoundException;
import security.XMLDecrypt;
import security.XMLEncrypt;

import sessions.Session;

/** Manages the environments within the session
 * 
 * This manages the interactions between the dom tree and the sessions
 * environment tree. It offers updating, deletion, and checking of the 
 * environments within the session
 * 
 *
 */
public class EnvironmentManager {
    
    /**
     * Keyed by the encrypted base node, not by the decrypted root. Each base node has at most one
     * environment.
     */
    private Hashtable<Element, Environment> nodeEnvironmentMapping;
    
    private Vector<Environment> envlist;
    
    boolean writeCheck = false;
    
    private Session session;
    
    /**
     * Starts false, so Environment.setModified does nothing until enableModificationNotify is
     * called.
     */
    private boolean notifyModify;
    
    private boolean disableNewEnvironmentCreation;
    
    private RootEnvironment rootEnvironment;
    
    /**
     * Sticky flag. Once set, rootIsUpToDate reports false until setRootSynced clears it.
     */
    private boolean notifyRootUnsynced;
    
    private boolean disableNodeVisit;
    
    /** Instantiates environment manager based on the session it belongs to.
     * This creates a list of all environments held by a session.
     * 
     * @param session session
     */
    public EnvironmentManager(Session session) {
        this.session = session;
        nodeEnvironmentMapping = new Hashtable<Element, Environment>();
        envlist = new Vector<Environment>();
        // Taken from the session at construction; setRootEnvironment can replace it later.
        this.rootEnvironment = session.getRootEnvironment();
    }
    
    /** Returns modification check flag value
     * 
     * @return returns true if modification checks are enabled, otherwise false
     */
    public boolean checkWrites() {
        return this.writeCheck;
    }
    
    /** Closes all of the environments held by the manager. The 
     * method updates and deletes all environments and their dependents.
     */
    public void closeAllEnvironments() {
        // update all for persistance
        updateAllEnvironments();

        // now just clear the vectors
        envlist.clear();
        // Cleared with no per-environment delete, so the root is not marked unsynced here.
        nodeEnvironmentMapping.clear();
    }
    
    /** Closes a speific environment. The environment's dependencies are also
     * closed. The environment's changes are merged onto the dom tree
     * 
     * @param env environment to be closed
     */
    public void closeEnvironment(Environment env) {
        // Walks a copy because the recursive close removes entries from envlist. Children are
        // closed before env, so their changes are written into env's tree before env is
        // re-encrypted.
        Iterator<Environment> enviter = ((Vector)envlist.clone()).iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                closeEnvironment(tmpenv);
            }
        }
        unsafeCloseEnvironment( env );
    }
    
    /** Closes all sub-environments. This recursively closes them
     * 
     * @param env environment to close the sub-environments for
     */
    public void closeSubEnvironments(Environment env) {
        Iterator<Environment> enviter = ((Vector)envlist.clone()).iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                closeEnvironment(tmpenv);
            }
        }
    }
    
    /** Deletes a dead environment. A dead
     * environment is one that is not currently attached to the
     * dom tree.
     */
    public void deleteAllDeadEnvironments() {
        if ( envlist.size() > 0 )
        {
            // Works on a copy because entries are removed from envlist while walking.
            Vector origEnvList = (Vector)envlist.clone();
            for ( int i = origEnvList.size()-1; i>=0; i-- ) {
                Environment env = (Environment)origEnvList.get(i);
                if ( env.isDead() ) {
                    envlist.remove(env);
                    nodeEnvironmentMapping.remove(env.getBaseNode());
                    
                    // notify about environment changes
                    notifyRootUnsynced = true;
                    // Every removal forces the next sync check to report the root as out of date.
                    rootEnvironment.setUnSynced();
                }
            }
        }
    }
    
    /** Deletes a specific environment. the environment and all of its
     * sub-environments are deleted
     * 
     * @param env Environment to be deleted
     */
    public void deleteEnvironment(Environment env) {
        // Children are deleted before env, and nothing is re-encrypted, so unsaved changes are
        // dropped.
        Iterator<Environment> enviter = ((Vector)envlist.clone()).iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                deleteEnvironment(tmpenv);
            }
        }
        unsafeDeleteEnvironment( env );
    }// end delEnvironment(Environment)
    
    /** Disables environment creation to prevent non-readable environments
     * from being created within the session tree
     */
    public void disableEnvCreation() {
        disableNewEnvironmentCreation = true;
    }
    
    /** Disables modification checking on the environment manager side
     *
     */
    public void disableModificationCheck() {
        this.writeCheck = false;
    }
    
    /** Disables signaling on modification on the environment manager side
     * 
     */
    public void disableModificationNotify() {
	this.notifyModify = false;
    }
    
    /** disables node visitiing/changing state checks
     *
     */
    public synchronized void disableNodeVisiting() {
	this.disableNodeVisit = true;
    }
    
    /** Returns whether the modification notification is enabled
     * 
     * @return returns true if enabled and false if disabled
     */
    public boolean enabledModifyNotify() {
        return this.notifyModify;
    }
    
    /** Enables environment creation for the environment manager
     */
    public void enableEnvCreation() {
        disableNewEnvironmentCreation = false;
    }
    
    /** Enables modification checks for the environment manager
     */
    public void enableModificationCheck() {
        this.writeCheck = true;
    }
    
    /** Enables notification on changes to the environment manager
     */
    public void enableModificationNotify() {
	this.notifyModify = true;
    }
    
    /** enables node visitng and change state checking routines
     * 
     */
    public synchronized void enableNodeVisiting() {
	this.disableNodeVisit = false;
    }
    
    /** Retrieves a node's environment
     * 
     * @param content node to retrieve from
     * @return environment at that node
     */
    public Environment getEnvironment( Element content ) {
        // Returns null when the node has no environment.
        return nodeEnvironmentMapping.get( content );
    }
    
    /** Retrieves the list of environments held by the environment manager
     * 
     * @return environment list
     */
    public Vector<Environment> getEnvironmentList() { 
	// first check if environments are ok
	setDeadOrAlive();
	
	// remove any dangling environment stuff
	deleteAllDeadEnvironments();
	
	// This is the live list, not a copy. Dead environments were removed just above.
	return envlist; 
    }
    
    /** Returns the root environment managed by the environment manager
     * 
     * @return root environment
     */
    public RootEnvironment getRootEnvironment() {
	return this.rootEnvironment;
    }

    /** Returns whether the supplied content has an environment or not
     * 
     * @param content supplied content
     * @return true if it has one, otherwise false
     */    
    public boolean hasEnvironment( Element content ) {
        return nodeEnvironmentMapping.containsKey( content );
    }
    
    /** Returns whether the environment is attached to the dom tree or not
     * 
     * @param env Supplied environment
     * @return true if it is attached, otherwise false
     */
    public boolean isAlive( Environment env ) {
        // A known state is returned as is. Only an unknown environment re-checks its link, and the
        // result is kept until setUnknown.
        if ( env.isAlive() )
            return true;
        else if ( env.isDead() ) 
            return false;
        
        // check if it is linked up to the root environement
        if ( isLinkedNode( env.getBaseNode() ) )
            env.setAlive();
        else
            env.setDead();
        
        return env.isAlive();
    }
    
    /** Returns whether an element is linked to the session tree
     * 
     * @param e Element to check if linked or not
     * @return true if one of the element's ancestors' parent is the root
     *         environment's root node, otherwise false
     */
    public boolean isLinkedNode( Element e ) {

        // Walks up the parents. For example, a base node placed directly under the root
        // environment's root node returns true. A node whose chain ends without reaching it
        // returns false.
        if ( e.getParentElement() == null )
            return false;
        
        if ( e.getParentElement() == rootEnvironment.getRootNode() )
            return true;
        
        return isLinkedNode( e.getParentElement() );
    }
    
    /** Returns whether node visiting an related sub-things is enabled
     * 
     * @return return true if it is enabled, otherwise false
     */
    public synchronized boolean isVisitNodeEnabled() {
	return ! this.disableNodeVisit;
    }
    
    /** Returns whether a supplied node has an environment
     * 
     * @param node node to check the environment for
     * @return return true if it has one, otherwise false
     */
    public boolean nodeHasEnvironment( Element node ) {
        return nodeEnvironmentMapping.containsKey( node );
    }
    
    /** Does the necessary checks to environments whose key has been removed
     * 
     * @param keyID key value
     * @param method algorithm used
     */
    public void onReadKeyRemoved(String keyID, String method) {
        
        /* we update all the environments associated with
         * this key, and then close them, removing them
         * from the session
         */
        Environment env;
        
        // Walked from the end because closeEnvironment removes entries from envlist during the
        // loop.
        for ( int i = envlist.size()-1; i >= 0; i-- ) {
            env = envlist.get(i);
            
            if ( env.equals(null) ) 
                continue;
            
            if ( env.getKeyName().equals( keyID ) &&
                 env.getAlgorithm().equals( method )    
               )
            {
                // close and removes subenvironments
                closeEnvironment( env );
            }
        }//end for
        
    }
    
    /** Does the necessary actions onto environments whose key has been added
     * 
     * @param keyID key value
     * @param method algorithm used for key
     */
    public void onWriteKeyAdded(String keyID, String method) {
        /* if there is a key there then reset the readable state
         */
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            // A key is not enough: a child of a read-only parent stays read-only.
            if ( tmpenv.getParent() != null && ! tmpenv.getParent().isReadonly() && 
                    tmpenv.getKeyName().equals(keyID) &&
                    tmpenv.getAlgorithm().equals( method )
               )
                tmpenv.setWritable();
        }
    }

    /** Forces the update of the environments that use the given key
     * 
     * @param keyID key value
     * @param method algorithm used for key
     */
    public void forceUpdateEnvByKey(String keyID, String method) {
        /* instruct the environments that use this key to
         * do make sure they update if possible
         */
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ( tmpenv.getParent() != null && 
                    tmpenv.getKeyName().equals(keyID) &&
                    tmpenv.getAlgorithm().equals( method )
               )
                tmpenv.setModified();
        }
    }
    
    /** Does the necessary actions to environments whose key has been removed
     * 
     * @param keyID Key value for the key to be removed
     * @param method Algorithm used to lookup the key
     */
    public void onWriteKeyRemoved(String keyID, String method) {
        
        /* instruct the environments that use this key to
         * do make sure they update if possible
         */
        Environment env;
        
        for ( int i = envlist.size()-1; i >= 0; i-- ) {
            env = envlist.get(i);
            
            if ( env.equals(null) ) 
                continue;
            
            if ( env.getKeyName().equals( keyID ) &&
                    env.getAlgorithm().equals( method )    
               )
            {
                // Changes are encrypted with the key while it is still available. Then env and all
                // its descendants become read-only.
                updateEnvironment( env );
                env.setReadonly();
                setSubEnvironmentsAsReadonly(env);
            }
        }//end for
    }
    
    /** Finds if the root environment is update to date or not
     * 
     * @return true if the root is updated, otherwise false.
     */
    public boolean rootIsUpToDate() {

	// A pending unsynced notice wins over the per-environment flags. An empty list counts as up to
	// date.
	if ( notifyRootUnsynced ) {
	    return false;
        }
    
        if ( envlist.size() > 0 )
        {
            for ( int i = envlist.size()-1; i>=0; i-- ) {
                Environment env = envlist.get(i);
                if ( env.isModified() )
                    return false;
            }
            return true;
        }

	return true;
    }
    
    /** Sets all of the environments as unknown
     */
    public void setAllEnvironmentsAsUnknown() {
        if ( envlist.size() > 0 )
        {
            for ( int i = envlist.size()-1; i>=0; i-- ) {
                Environment env = envlist.get(i);
                env.setUnknown();
            }
        }
    }
    
    /** Sets environments as dead or alive by checking their links to the dom tree. 
     */
    public void setDeadOrAlive() {
        if ( envlist.size() > 0 )
        {
            for ( int i = envlist.size()-1; i>=0; i-- ) {
                Environment env = envlist.get(i);
                // Descendants of a dead environment are marked dead too, whatever their own link
                // state.
                if ( ! isAlive( env ) )
                    setSubEnvironmentsAsDead( env );
            }
        }
    }
    
    /** Sets the environment for a specific node. If the node has no environment
     * it create one and sets that nodes environment to that new environment.
     * 
     * @param basenode node to set environment for
     * @return new or old environment node
     */
    public Element setEnvironment( Element basenode ) {
       
        /* check if environment already exists */
        if ( nodeHasEnvironment( basenode ) ) {
            // A node that already has an environment is not decrypted again.
            return getEnvironment( basenode ).getRootNode();
        }

        // With creation disabled, encrypted nodes are returned as they are.
        if ( disableNewEnvironmentCreation ) {
             return basenode;
        }
        
        
        /* Check if node is encrypted here */
        if ( ! basenode.isEncryptedNode() )
            return basenode;
                   
        /* Creates new environment */
        disableNodeVisiting();
        // With visiting off, both visitNode methods return nodes unchanged while the copy is made.
        // Decryption works on the copy, not on basenode.
        Element encdataelement = (Element)basenode.clone();
	enableNodeVisiting();
	
	Element root = null;
        
        // create encryption decoder
        XMLDecrypt xdec = new XMLDecrypt( encdataelement, session.getKeyRing() );
	
	try {
	    Document decdoc = xdec.getDecryptedData();
	    
	    // If there is no decrypted data or an exception occurs, basenode is returned and no
	    // environment is recorded, so a later visit tries again.
	    if ( decdoc == null )
		return basenode;
	    
	    // get the root
	    root = decdoc.detachRootElement();
	    
	    // link the decrypted root to the base node's parent
            root.setParentLink( basenode.getParent() );
	}
	catch ( Exception e ) {
	    // we were unable to decode this data to we return just the plain node
	    new Debuginfo( 2, "Cannot decrypt node" );
	    return basenode;
	}
	
	Environment newenv = new Environment( this );

        newenv.setKeyName( xdec.getKeyName() );
        newenv.setAlgorithm( xdec.getAlgorithmName() );
        
        // The parent is the environment the encrypted node itself belongs to.
        Environment parent = basenode.getEnvironment();
        newenv.setParent( parent );
        newenv.setRootNode( root );
        newenv.setBaseNode( basenode );
        // Every element of the decrypted tree now points at the new environment.
        newenv.recursiveSetEnvironmentLink( root, newenv );
        
        // Read-only is inherited from the parent. It also applies when the key ring cannot encrypt
        // with the named key, because changes could not be written back.
        if ( basenode.getEnvironment().isReadonly() )
            newenv.setReadonly();

        if ( newenv.getKeyName() != null &&
    		! (session.getKeyRing().hasEncryptionKey(newenv.getKeyName(), newenv.getAlgorithm()))
           )
            newenv.setReadonly();
        
        // Registered only after decryption succeeded.
        nodeEnvironmentMapping.put( basenode, newenv );
        envlist.add( newenv );
        
        return newenv.getRootNode();
    }// end setEnvironment()
    
    /** Sets only the sub-environment as unknown
     * 
     * @param env environment to set subs to unknown for
     */
    public void setOnlySubEnvironmentsAsUnknown( Environment env ) {
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ( tmpenv.getParent().equals( env ) ) {
                setSubEnvironmentsAsUnknown( tmpenv );
            }
        }
    }
    
    /** Sets environment root
     * 
     * @param env environment to be set as root
     */
    public void setRootEnvironment( RootEnvironment env ) {
	this.rootEnvironment = env;
    }
    
    /** Sets root environment to synced
     */
    public void setRootSynced() {
	notifyRootUnsynced = false;
	this.rootEnvironment.setSynced();
    }
    
    /** Sets the root environment to be unsynced
     */
    public void setRootUnSynced() {
	notifyRootUnsynced = true;
	this.rootEnvironment.setUnSynced();
    }
    
    /** Sets sub-environments as dead
     * 
     * @param env environment to set children as dead for
     */
    public void setSubEnvironmentsAsDead( Environment env ) {
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                // Descendants are marked first, then env.
                setSubEnvironmentsAsDead( tmpenv );
            }
        }
        env.setDead();
    }
    
    /** Sets sub-environments as read-only
     * 
     * @param env environment to set children as read-only for
     */
    private void setSubEnvironmentsAsReadonly( Environment env ) {
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                setSubEnvironmentsAsReadonly( tmpenv );
            }
        }
        env.setReadonly();
    }
    
    /** Sets sub-environments as unknown
     * 
     * @param env environment to set children for
     */
    public void setSubEnvironmentsAsUnknown( Environment env ) {
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                setSubEnvironmentsAsUnknown( tmpenv );
            }
        }
        env.setUnknown();
    }
    
    /** Updates the environment without checking for environment links between them
     * - that is, dependencies. The environment is merged with the dom tree and the
     * modified node is removed.
     * 
     * @param env environment to be merged
     */
    public void unsafeCloseEnvironment( Environment env ) {
        // Update comes first so changes reach the base node before the environment is dropped.
        unsafeUpdateEnvironment( env );
        unsafeDeleteEnvironment( env );
    }
    
    /** Removes an environment without checking for dependencies
     * 
     * @param env environemnt to delete
     */
    public void unsafeDeleteEnvironment( Environment env ) {
        Element key = env.getBaseNode();

        envlist.removeElement(env);
        nodeEnvironmentMapping.remove(key);
    }


    /** Updates an environment without checking dependencies. An environment is
     * merged with the dom tree
     * 
     * @param env environment to be updated
     */
    public synchronized void unsafeUpdateEnvironment( Environment env )
    {

	// Unmodified environments are not re-encrypted.
	if ( ! env.isModified() )
	    return;
	
	// Visiting stays off for the whole re-encryption and is turned back on at every exit.
	disableNodeVisiting();
	
	String keyID = env.getKeyName();
	String algo = env.getAlgorithm();

        // Without a key name or algorithm there is nothing to encrypt with, and the modified flag
        // stays set.
        if ( keyID == null || algo == null ) {
            enableNodeVisiting();
            return;
        }
        
        /* get the environments root element
         */
        Element envroot = env.getRootNode();
        XMLOutputter op = new XMLOutputter();
        String xmldata = op.outputString( envroot );

        /* create the encryption environment
         */
	XMLEncrypt xe = null;
	// If the encryptor cannot be built, xe stays null. Nothing is written and the environment stays
	// marked modified.
	try {
	    xe = new XMLEncrypt( xmldata, session.getKeyRing() );
	}
	catch ( JDOMException e ) {
	    new Debuginfo( 4, "Unable to encrypt data, JDOM Exception" );
	}
	catch ( IOException e ) {
	    new Debuginfo( 4, "Unable to encrypt data, IO Exception" );
	}
        
        try {
	    
	    if ( xe != null ) {

		// set the encryption algorithm to use
		xe.setAlgorithmName( algo );
		xe.setKeyName( keyID );

		// get the encrypted file
		Document encdoc = xe.getEncryptedData();

		// get the node that corresponds
		Element baseNode = env.getBaseNode();

		// here's where we do the replacing
		Element encdocroot = encdoc.detachRootElement();
		// Only the base node's children are replaced. The element itself stays, so it remains the
		// key in nodeEnvironmentMapping.
		Collection clist = encdocroot.removeContent();
		baseNode.setContent( clist ); // node has not link back to environment after this call and needs to re-link it

		baseNode.getEnvironment().recursiveSetEnvironmentLink( baseNode, baseNode.getEnvironment() );
	    }
	    
	    // Skipped on a key or encryption exception, or without an encryptor, so the flag stays set
	    // and the next update tries again.
	    if ( xe != null )
		env.setUnmodified();
        } 
	catch (KeyNotFoundException e) {
	    // this should not happen since the first instance we knew of the key and now it is lost
	    new Debuginfo( 4, "Unable to encrypt because key was not found" );
        } 
	catch (EncryptionException e) {
	    // bad encryption problem from the DOM here
	    new Debuginfo( 4, "Unable to encrypt data" );
        }
	
	enableNodeVisiting();
    }
    
    /** Updates all environments. Environments are merged with the dom tree
     * 
     */
    public void updateAllEnvironments() { 
        
        // Dead environments are removed first, so only linked ones are re-encrypted.
        setDeadOrAlive();
        deleteAllDeadEnvironments();
        
        if ( envlist.size() > 0 )
        {
            for ( int i = envlist.size()-1; i>=0; i-- ) {
                unsafeUpdateEnvironment( envlist.get(i) );
            }
        }
    }
    
    /** Updates a specific environment
     * 
     * @param env environment to update
     */
    public void updateEnvironment( Environment env ) {
        Iterator<Environment> enviter = envlist.iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                updateEnvironment( tmpenv );
            }
        }
        unsafeUpdateEnvironment( env );
    }// end updateEnvironment()
    
    /** Updates sub-environments for a specific environment
     * 
     * @param env environment to set sub-environments for
     */
    public void updateSubEnvironments( Environment env ) 
    {
        Iterator<Environment> enviter = ((Vector<Environment>)envlist.clone()).iterator();
        while (enviter.hasNext()) {
            Environment tmpenv = enviter.next();
            if ((tmpenv.getParent()).equals( env ) ) {
                updateEnvironment( tmpenv );
            }
        }
    }// end updateSubEnvironments()
    
    /** Goes through nodes checking values for the environment
     * 
     * @param node node to visit
     * @return the root node of the node's environment, or the node itself
     */
    public Element visitNode(Element node) {
        // Reads the flag directly, unlike Environment.visitNode, which goes through
        // isVisitNodeEnabled.
        if ( (! disableNodeVisit ) && node.isEncryptedNode() ) {
            return setEnvironment(node);
        }
        
        return node;
    }

    /** Removes all environments
     */
    public void zapAllEnvironments() {
	// just clear the vectors
        envlist.clear();
        // Nothing is updated and the root is not marked unsynced, so unsaved changes are dropped.
        nodeEnvironmentMapping.clear();
    }
};
