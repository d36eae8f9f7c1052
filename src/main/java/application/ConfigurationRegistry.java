/*
 * Keeps key/value settings in a Properties table that is read from and written to a file in the
 * Properties XML format. Typed getters parse the stored string and fall back to the default only
 * when the key is absent. Setters store the string form, which saveConfiguration later writes to
 * the file named at construction.
 */
package application;

import debug.Debuginfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class ConfigurationRegistry {
	private String filename=null;
	protected Properties props=new Properties();

	/**
	 * Loads right away; a failed load leaves the table empty and the file name cleared.
	 */
	public ConfigurationRegistry(String filename) {
		new Debuginfo(1,"Configuration file (not verified) <"+filename+">");
		this.filename=filename;
		loadConfiguration (null);
	}

	public boolean getBooleanValue (String key, boolean defvalue) {
		if (props.getProperty(key)!=null) {
			// Boolean parsing gives true only for "true" in any letter case, so "yes" or "1" read
			// as false rather than as the default.
			return new Boolean(props.getProperty(key).toString()).booleanValue();
		}
		return defvalue;
	}

	public double getDoubleValue (String key, double defvalue) {
		if (props.getProperty(key)!=null) {
			// A present but non-numeric value such as "abc" makes the parse throw
			// NumberFormatException instead of returning the default; the int and long getters
			// behave the same way.
			return new Double(props.getProperty(key).toString()).doubleValue();
		}
		return defvalue;
	}

	public int getIntValue (String key, int defvalue) {
		if (props.getProperty(key)!=null) {
			return new Integer(props.getProperty(key).toString()).intValue();
		}
		return defvalue;
	}

	public long getLongValue (String key, long defvalue) {
		if (props.getProperty(key)!=null) {
			return new Long(props.getProperty(key).toString()).longValue();
		}
		return defvalue;
	}

	public String getStringValue (String key, String defvalue) {
		if (props.getProperty(key)!=null) {
			return props.getProperty(key);
		}
		return defvalue;
	}

	/**
	 * A null argument means the file given to the constructor; after a failed load there is none and
	 * nothing is read. Loaded entries are merged into the existing properties, so keys missing from
	 * the file keep their old values.
	 */
	public void loadConfiguration (String configfile) {
		if (configfile==null) configfile=this.filename;
		if (configfile==null) {
			new Debuginfo(2,"Cannot open configuration file (no file name)");
			return;
		}
		FileInputStream propsfile=null;
		try {
			propsfile=new FileInputStream(configfile);
			try {
				props.loadFromXML(propsfile);
			} catch (InvalidPropertiesFormatException e1) {
				this.filename=null;
				new Debuginfo(2,"Invalid configuration file");
			} catch (IOException e1) {
				this.filename=null;
				new Debuginfo(2,"Error reading configuration file");
			}
		} catch (FileNotFoundException e) {
			this.filename=null;
			new Debuginfo(2,"Cannot open configuration file <"+configfile+">");
		}
	}

	public void saveConfiguration () {
		FileOutputStream propsfile=null;
		try {
			// Opening the stream creates or truncates the file. If an earlier load failed, the
			// file name is null, the stream constructor throws, and the general handler below
			// reports it.
			propsfile=new FileOutputStream(filename);
			new Debuginfo(1,"Configuration saved to <"+filename+">");
		} catch (FileNotFoundException e) {
			new Debuginfo(2,"Cannot save configuration to file (file not found)");
			return;
		} catch (Exception e) {
			new Debuginfo(2,"Cannot save configuration to file");
			return;
		}
		try {
			props.storeToXML(propsfile,"RoXanneConfiguration");
			propsfile.close();
		} catch (Exception e1) {
			new Debuginfo(2,"Error saving configuration file");
			try {
				propsfile.close();
			} catch (IOException e2) {
			}
		}
	}

	public void setBooleanValue (String key, boolean value) {
		props.setProperty(key, String.valueOf(value));
	}

	/**
	 * Takes a boxed Double, so a null value is stored as the string "null" through
	 * String.valueOf(Object).
	 */
	public void setDoubleValue (String key, Double value) {
		props.setProperty(key, String.valueOf(value));
	}

	public void setIntValue (String key, int value) {
		props.setProperty(key, String.valueOf(value));
	}

	public void setLongValue (String key, long value) {
		props.setProperty(key, String.valueOf(value));
	}

	public void setStringValue (String key, String value) {
		props.setProperty(key, value);
	}
	
	/**
	 * Re-reads the file given at construction and merges it over the current values; does nothing
	 * once a failed load has cleared the name.
	 */
	public void reloadConfig() {
		loadConfiguration(null);
	}
}
