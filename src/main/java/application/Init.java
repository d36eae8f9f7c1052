/*
 * Starts the server side: it logs a banner, reads the command-line options and loads the
 * configuration and the root XML document. It then links the root environment, session manager and
 * multithreaded server and starts serving. Options take precedence over configuration values. A
 * missing or unparsable XML file never stops startup, because an empty document with a configured
 * root element takes its place. The server is built from the session manager and then handed back
 * to it through setServer, and a shutdown hook is registered before serving begins.
 */
package application;

import debug.Debuginfo;

import environments.RootEnvironment;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import server.MultithreadedServer;

import sessions.SessionManager;

/*
<p>Base initialization
*/
public class Init {
	  static final int MAJOR=0;
	  static final int MINOR=8;
	  static final int RELEASE=16;
	  static final int BUILD=1316;
	  static final String CODENAME="Quahog";
	  static final boolean DEVELOPMENTVERSION=true;

	public static void main(String[] args) {
		// Level 1 is set first so the banner below prints before any -d option has been read.
		Debuginfo.setDebugLevel(1);
		new Debuginfo(1,"roXanne Framework Init, x.core "+Init.MAJOR+"."+Init.MINOR+"."+Init.RELEASE+"."+Init.BUILD+"-"+Init.CODENAME);
		new Debuginfo(1,"Copyright (C)2004-2005 Paul Tester <paul.tester@mail.example>");
		new Debuginfo(1,"This program is free software; you can redistribute it and/or");
		new Debuginfo(1,"modify it under the terms of the GNU General Public License");
		new Debuginfo(1,"as published by the Free Software Foundation; either version 2");
		new Debuginfo(1,"of the License, or (at your option) any later version.");
		new Debuginfo(1,"This program is distributed in the hope that it will be useful,");
		new Debuginfo(1,"but WITHOUT ANY WARRANTY; without even the implied warranty of");
		new Debuginfo(1,"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the");
		new Debuginfo(1,"GNU General Public License for more details.");
		new Debuginfo(1,"You should have received a copy of the GNU General Public License");
		new Debuginfo(1,"along with this program; if not, write to the Free Software");
		new Debuginfo(1,"Foundation, Inc., 51 Franklin Street, Fifth Floor, Boston, MA  02110-1301, USA.");
		new Debuginfo(1,"This application uses and contains parts (either modified under the terms of the");
		new Debuginfo(1,"respective licenses or unmodified) of the following software:");
		new Debuginfo(1,"\tBouncy Castle Crypto APIs (C) 2000 - 2004 The Legion Of The Bouncy Castle ");
		new Debuginfo(1,"\tJDOM Copyright (C) 2004 Mark Fielder & Otto Vance.");
		new Debuginfo(1,"\tJAXEN  Copyright 2003 (C) The Werken Company. All Rights Reserved.");
		new Debuginfo(1,"\tJAXUP  Copyright 2002-2003 Ivo Brandt.");
		new Debuginfo(1,"\tBase64 Tool (C) Hugo Lind");
		new Debuginfo(1,"\tJArgs (C) 2001-2003 Tim Oaks (C) 2002 Nils Berg (C) 2002 Karl Dorn (C) 2005 Finn Rowe.");

		new Debuginfo(1,"and others. Please refer to documentation or source code for complete copyright info");
		new Debuginfo(1,"Available memory "+Runtime.getRuntime().maxMemory()+" bytes, used "+Runtime.getRuntime().freeMemory()+" bytes");
		new Debuginfo(1,"JVM: "+System.getProperty("java.version")+" from "+System.getProperty("java.vendor") + " running on "+System.getProperty("os.name")+"/"+System.getProperty("os.arch"));
		CmdLineParser cmdline=new CmdLineParser();
		CmdLineParser.Option configfile=cmdline.addStringOption('c',"configfile");
		CmdLineParser.Option xmlfile=cmdline.addStringOption('x',"xmlfile");
		CmdLineParser.Option debug=cmdline.addIntegerOption('d',"debug");
		CmdLineParser.Option help=cmdline.addBooleanOption('h',"help");
		try {
			cmdline.parse(args);
		} catch (CmdLineParser.OptionException e) {
			// A malformed option prints the parser's message and exits with status 2, while -h
			// below exits with status 0.
			System.err.println(e.getMessage());
			Init.showHelpUsage(2);
		}
		if((Boolean)cmdline.getOptionValue(help,Boolean.FALSE))
			Init.showHelpUsage(0);
		ConfigurationRegistry configurator = new ConfigurationRegistry((String)cmdline.getOptionValue(configfile,"roxanne.conf"));
		Integer debuglevel=(Integer)cmdline.getOptionValue(debug);
		// Only levels 0 to 8 are accepted; for example -d 9, or no -d at all, leaves the level at
		// 1.
		if((debuglevel!=null)&&(debuglevel.intValue()>=0)&&(debuglevel.intValue()<=8))
			Debuginfo.setDebugLevel(debuglevel);
		// If the canonical path cannot be read, this stays empty, so a relative name such as
		// root.xml resolves to /root.xml.
		String currDir="";
		try {
			currDir=new File(".").getCanonicalPath();
		} catch (IOException e3) {
			new Debuginfo(1,"Cannot get current directory");
		}
		String xmlrootfile=(String)cmdline.getOptionValue(xmlfile);
		// The -x option wins over the XMLdbfile configuration key, which itself falls back to
		// root.xml.
		if(xmlrootfile==null)
			xmlrootfile=configurator.getStringValue("XMLdbfile","root.xml");
		RootEnvironment rootEnvironment = new RootEnvironment();
		Document doc=null;
		SAXBuilder saxBuilder = new SAXBuilder();
		// A relative file name is taken from the working directory, an absolute one as it is.
		File basefile = new File(xmlrootfile).isAbsolute() ? new File(xmlrootfile) : new File(currDir+"/"+xmlrootfile);
		try {
			// File.length reports 0 for a file that does not exist, so a missing file logs 0 bytes
			// here.
			new Debuginfo(1,"Root XML file path is "+basefile+" ("+basefile.length()+" bytes)");
			// Every failure below is only logged at level 3 and leaves doc null, which the next
			// block replaces with an empty document.
			doc = saxBuilder.build(basefile); 
		}catch (JDOMException e1) {
			new Debuginfo(3,"Cannot build root environment from "+currDir+" <"+xmlrootfile+"> :\n\t" +e1.getMessage());
		}catch (IOException e1) {
			new Debuginfo(3,"Failed to read base XML in file <"+currDir+"/"+xmlrootfile+">");
		}catch (NullPointerException e) {
			new Debuginfo(3,"Cannot open root XML file "+currDir+" <"+xmlrootfile+"> :\n\t" +e.getMessage());
		} catch (Exception e) {
			new Debuginfo(3,"Cannot build root environment from "+currDir+" <"+xmlrootfile+"> :\n\t" +e.getMessage());
		}			
		if(doc==null) {
			doc=new Document();
			// The fallback root element is named by defaultRootNodeName, or roxannedb if that key
			// is not configured.
			doc.addContent(new Element(configurator.getStringValue("defaultRootNodeName","roxannedb")));
		}
		// Document and root environment are linked both ways before recursiveSetEnvironmentLink
		// walks from the root element, and setUnmodified comes only after all of that.
		rootEnvironment.setBaseNode(null);
		rootEnvironment.setRootDocument(doc);
		doc.setEnvironment(rootEnvironment);
		rootEnvironment.setRootNode(doc.getRootElement());
		rootEnvironment.recursiveSetEnvironmentLink(rootEnvironment.getRootNode(),rootEnvironment);
		rootEnvironment.setUnmodified();
		SessionManager mainSessionManager= new SessionManager(configurator,rootEnvironment);				
		MultithreadedServer server=new MultithreadedServer(mainSessionManager);
		// The server is constructed from the manager, so the manager learns about the server
		// afterwards and is also given the XML file.
		mainSessionManager.setServer(server);
		mainSessionManager.setXMLFile(basefile);
		Security.addProvider(new BouncyCastleProvider());
		// ServerRequestTimeout is overwritten with 1500 on every start, whatever the configuration
		// file holds, before the server reads its settings and the configuration is saved back.
		configurator.setIntValue("ServerRequestTimeout",1500);
		server.loadConfig(configurator);
		configurator.saveConfiguration();
		AppShutdown appShutdown=new AppShutdown(mainSessionManager,server);
		// Registered before serving starts, so the System.exit call below also triggers it.
		Runtime.getRuntime().addShutdownHook(appShutdown);				
		try {
			new Debuginfo(1,"Entering server wait for connection cycle...");
			// If startServing throws, the failure is logged at level 6 and the JVM exits with
			// status 0.
			server.startServing();
		}catch(Exception e) {
			new Debuginfo(6,"Cannot start server. Aborting");
 			System.exit(0);
		}
	}
	
	/**
	 * Prints usage and terminates the JVM with the given status: 2 after a parse error, 0 for -h.
	 */
	private static void showHelpUsage(int exitstatus){
		System.out.println("Usage: ./xcore.sh [-help] [-debug <debuglevel>] [-configfile <configfile>] [-xmlfile <xmlconfiguration>]\n");		
		System.out.println("\t\t--help | -h\t\tShow this help message");
		System.out.println("\t\t--debug | -d\t\tSet debug level (default: 1)");
		System.out.println("\t\t--configfile | -c\tSpecify configuration file (default: roxanne.conf)");
		System.out.println("\t\t--xmlfile | -x\t\tSpecify root XML file");
		System.exit(exitstatus);		
	}
}
