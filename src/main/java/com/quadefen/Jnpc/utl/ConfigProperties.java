package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.util.Properties;

// Properties subclass that allows a Properties object to have another
// Properties object as a defaults.
// Also update the default config to the "flash" (array's config) when some
// new keys updated at the first time.

public class ConfigProperties
	extends Properties
{
	Properties prop = new Properties();
	String strDefault;
	NpcMain	main;


	public ConfigProperties()
	{

	}

	public String getProperty( String key, String defaultValue )
	{
		String property = this.getProperty(key);
		if ( property == null ) {
			return defaultValue;
		}

		return property;
	}

	public String getProperty(String key)
	{
		// Once the fallback value is written back, later lookups find it here and do not save it
		// again.
		String property = super.getProperty(key);
		if (property == null) {
			property = prop.getProperty(key);
			if (property == null) {
				return null;
			}
    		// Update to new version
			System.out.print("Update to new version: ");
			// Needs initialize to have run first; otherwise main is null and this call throws.
			main.saveKeyValueAndSaveCfg2BinFile( key, property );
		}
		return property;
	}

	public void initialize( NpcMain npcMain, String strCfg )
	{
		strDefault = strCfg;
		main = npcMain;
		try {
			// A parse failure is ignored and leaves the defaults empty, so missing keys then
			// return null.
			prop.load(new ByteArrayInputStream( strDefault.getBytes() ));
		}
		catch (Exception e) {
		}
	}

}
