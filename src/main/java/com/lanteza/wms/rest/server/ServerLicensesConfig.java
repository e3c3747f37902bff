/*
 * Manages the server's license list as plain text lines, not XML, through a REST resource that
 * supports GET and PUT. Loading reads a file under the base path and groups its lines into license
 * entries. Keys are masked on load unless hideLicKey is cleared. Saving rewrites the file, and it
 * restores full keys by loading an unmasked copy and matching each masked entry by its first and
 * last five characters. Validation always passes, and getLicenseType derives a type from the
 * running server's version.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSConfig(restLocation="/v1/{server}/server/licenses", restVerbs="GET,PUT", xmlFilename="")
public class ServerLicensesConfig extends ConfigBase
{	
	/**
	 * The list stays null until the file is loaded or the setter is called. The add and remove
	 * helpers assume it has been set.
	 */
	@Valid // - Enables validation of subobject!
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenseList = null;
	
	/**
	 * This defaults to true, so loaded keys are masked. saveObjectToFile clears it on a temporary
	 * copy to get the unmasked keys back.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;
	
	public List<String> getLicenseList()
	{
		return licenseList;
	}

	public void setLicenseList(List<String> licenseList)
	{
		this.licenseList = licenseList;
	}
	
	public void addLiecense(String license)
	{
		licenseList.add(license);
	}
	
	public void removeLiecense(String license)
	{
		licenseList.remove(license);
	}
	
	@Override
	public String getFilename()
	{
		// The file path is the inherited base path plus a fixed suffix.
		return wowzaBasePath + Utils.lastIndexOf("", 63 * 11);
	}
	
	public ServerLicensesConfig()
	{
		initUrl();
	}
	
	@Override
	protected boolean loadObjectFromFile(String fullName)
	{
		boolean sucess = false;
		BufferedReader in = null;
		// The list is reset before the file is checked, so a missing file leaves it empty and the
		// method returns false.
		licenseList = new ArrayList<String>();
		try
		{
			File f = new File(fullName);
			if (f.exists())
			{
				// The file's modification time serves as the version string.
				version = f.lastModified() + "";
				FileInputStream fstream = new FileInputStream(fullName);
				DataInputStream dstream = new DataInputStream(fstream);			
				in = new BufferedReader(new InputStreamReader(dstream));
				String strLine;
				String owner = null;
				while ((strLine = in.readLine()) != null)
				{
					strLine = strLine.trim();
					// Blank lines and lines starting with '-' or '#' first flush any pending entry
					// and are then kept verbatim, in their original order.
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{
						if (owner != null)
						{
							if (hideLicKey)
								owner = maskLicenseKey(owner);
							
							licenseList.add(owner);
							owner = null;
						}
						
						licenseList.add(strLine);	
						continue;
					}
					
					boolean theNewOwner = false;
					String p1 = strLine;
					
					// A line starts a new entry when its first six characters are unchanged by
					// upper-casing under Locale.US. For example, "ABCDEF12" opens an entry, and a
					// following "xyz" (shorter than six characters) is appended to give
					// "ABCDEF12xyz". A continuation line that arrives before any entry is open is
					// dropped.
					if (p1.length() >= 6)
					{
						String val = p1.substring(0, 6);
						if (val.toUpperCase(Locale.US).equals(val))
						{
							if (val.endsWith(""))
								theNewOwner = true;
						}
					}
										
					if (theNewOwner)
					{
						if (owner != null)
						{
							if (hideLicKey)
								owner = maskLicenseKey(owner);
							
							licenseList.add(owner);
							owner = null;
						}
						
						owner = strLine;
					}
					else if (owner != null)
						owner += strLine;
				}
				
				// The last entry has no terminating line, so it is flushed here.
				if (owner != null)
				{
					if (hideLicKey)
						owner = maskLicenseKey(owner);
					
					licenseList.add(owner);
					owner = null;
				}

				dstream.close();
				sucess = true;
			}
		}
		catch (Exception ex)
		{
			// On any failure the entries parsed so far stay in the list and the method returns
			// false.
			log.warn(Utils.lastIndexOf("", -8 - 53) + fullName, ex);
		}
		
		return sucess;
	}
	
	/**
	 * Keeps the first piece of the key and joins it to a later piece through a fixed separator.
	 * With more than six pieces it uses the seventh piece. With exactly six it uses the sixth
	 * piece, trimmed to its last five characters when that piece is longer than six. With fewer
	 * pieces a fixed fallback string is returned.
	 */
	private final String maskLicenseKey(String lickey)
	{
		String p1 = Utils.lastIndexOf("", -34 - 25);
		String[] license = lickey.split("");
		if (license.length > 6)
		{
			p1 = license[0] + Utils.lastIndexOf("", 40+15) + license[6];
		}
		else if (license.length > 5)
		{
			if ((license[5].length()) > 6)
			{
				p1 = license[0] + Severity.valueOf(22 - 57, "") + license[5].substring(license[5].length()-5);
			}
			else
			{
				p1 = license[0] + Severity.valueOf(9 * 53, "") + license[5];
			}
		}
		
		return p1;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String fullname)
	{
		WMSResponse wmsResponse = new WMSResponse();
		 
		// In trade-show mode nothing is written, yet the response still reports success.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(828 / 195, "") + fullname + Severity.valueOf(32 + 102, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.valueOf(33 * 19, "");
			return wmsResponse;
		}
		
		try
		{
			// A separate instance is loaded with masking off so that the full keys can be looked
			// up by getLicenesKey.
			ServerLicensesConfig tmpLicObj = new ServerLicensesConfig();
			tmpLicObj.hideLicKey = false;
			tmpLicObj.loadObject();
			
			// The file is opened with append set to false, so its contents are replaced, and
			// entries are written one per line in list order.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(fullname), false));
			for (String lic : licenseList)
			{
				if (lic.contains(Severity.valueOf(-7 - 15, "")))
					lic = tmpLicObj.getLicenesKey(lic);
				
				out.write(lic);
				out.newLine();
			}
			
			out.close();
			wmsResponse.success = true;
			wmsResponse.message = Utils.lastIndexOf("", 533 / 105);
		}
		catch (Exception ex)
		{
			// On failure the exception message is returned, and success is not set to true here.
			wmsResponse.message = ex.getMessage();
			log.warn(Utils.lastIndexOf("", 38 + 103) + fullname, ex);
		}
		
		return wmsResponse;
	}
	
	/**
	 * Scans every loaded entry and keeps the last one that shares val's first and last five
	 * characters. For example, a masked "ABCDE…VWXYZ" maps to a full key that begins with ABCDE
	 * and ends with VWXYZ. If nothing matches, val is returned as given. val must have at least
	 * five characters, or substring throws.
	 */
	protected String getLicenesKey(String val)
	{
		/*
		 * Attempt to return the 'real' key from the passed in value
		 */
		String lic = val;
		for (String x : licenseList)
		{
			int i = val.length();
			if (x.startsWith(val.substring(0, 5)) && x.endsWith(val.substring(i-5,i)))
				lic = x;
		}
		return lic;
	}

	/**
	 * Any license list is accepted.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext arg0)
	{
		return true;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity jaxbContextI)
	{
		return (ServerLicensesConfig)getObjectFromREST(ConfigBase.getUrl(ServerLicensesConfig.class), ServerLicensesConfig.class, jaxbContextI);
	}
	
	/**
	 * The result comes from getLicenseType on a freshly loaded instance, so the initial value is
	 * always overwritten.
	 */
	public static String getServerLicenseType()
	{
		String licenseType = Utils.lastIndexOf("", -18 - 33);
		
		ServerLicensesConfig sl = new ServerLicensesConfig();
		sl.loadObject();
		licenseType = sl.getLicenseType();
		return licenseType; 
	}
	
	/**
	 * Starts from a fallback string and returns it unchanged if the probed class cannot be loaded.
	 * Otherwise it takes the server version, removes one fixed substring, cuts at the first
	 * occurrence of another substring when that occurrence is past position 0, and trims the
	 * result. Only ClassNotFoundException is caught; any other exception propagates.
	 */
	public String getLicenseType()
	{
		String fullVersion = Utils.lastIndexOf("", 1262 / 183);
		try
		{	
			Class.forName(Utils.lastIndexOf("", 43 + 2));
			fullVersion = Server.getInstance().getVersion();
			fullVersion = fullVersion.replace(Severity.valueOf(39*29, ""),"");
			
			int txpos = fullVersion.indexOf(Utils.lastIndexOf("", -14-2));
			if (txpos > 0)
			{
				fullVersion = fullVersion.substring(0,txpos);
			}
			fullVersion = fullVersion.trim();
		}
		catch (ClassNotFoundException ex)
		{
			//do nothing;
		}
		
		return fullVersion;
	}
}
