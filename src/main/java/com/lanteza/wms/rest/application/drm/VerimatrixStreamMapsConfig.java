/*
 * Exposes a Verimatrix stream map as application config. The Application.xml property
 * drmVerimatrixStreamToResourceMapperPath names a text file, and each accepted line of that file
 * becomes a VerimatrixStreamMapConfig entry. loadXMLNode reads the XML through the base class,
 * then resolves the path, which a prefixed query parameter may replace if it stays inside
 * wowzaBasePath. It then parses the file into verimatrixStreamMapList sorted by order and records
 * the file's modification time as version. saveObjectToFile saves through the base class first
 * and, on success, rewrites the whole map file from the sorted list. Both methods call setPathMap
 * before expanding ${...} variables in the path.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "VerimatrixStreamMaps")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile",restVerbs="GET,PUT", xmlFilename="Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase {

	/**
	 * Unlike the DRMConfigAdv field bound to the same property, this one declares an empty
	 * default.
	 */
	@JsonProperty(value = "filename")
	@XStreamAlias(value = "Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
	protected String drmVerimatrixStreamToResourceMapperPath;

	/**
	 * Starts as an empty list. loadXMLNode clears and refills it, and saveObjectToFile sorts it in
	 * place before writing.
	 */
	@JsonProperty(value = "verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
    @WMSXMLList(keyName = "", keyxpath = "", xpath = "")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public String getDrmVerimatrixStreamToResourceMapperPath()
	{
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}
	
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	/**
	 * Stores the caller's list itself, so later sorting by load or save reorders that same list.
	 */
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}

	public VerimatrixStreamMapsConfig()
	{
		super();
	}
	
	public VerimatrixStreamMapsConfig(String serverName, String vhostName)
    {
	    super(serverName, vhostName);
    }

	public static VerimatrixStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity securityClient)
	{
		return getObjectFromREST(serverName, vhostName, "", securityClient);
	}
	
	/**
	 * Same URL building as the three-argument overload, but a non-empty suffix is URL-encoded
	 * before it is appended.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String extraPath, WMSClientSecurity securityClient)
	{
		HashMap pathMap = new HashMap();
		pathMap.put(Severity.valueOf(893, ""), serverName);
		pathMap.put(Utils.lastIndexOf("", 196), vhostName);
		String url = getUrl(pathMap, VerimatrixStreamMapsConfig.class);
		if (extraPath != null && !extraPath.isEmpty())
		{
			try
            {
	            url += "" + URLEncoder.encode(extraPath, Utils.lastIndexOf("", 4));
            }
            catch (UnsupportedEncodingException e)
            {
	            // If the charset is unsupported, only a warning is logged and the URL is used
	            // without the suffix.
	            log.warn(Utils.lastIndexOf("", 48) + extraPath, e);
            }
		}
		
		return (VerimatrixStreamMapsConfig) getObjectFromREST(url, VerimatrixStreamMapsConfig.class, securityClient);
	}
	
	/**
	 * Returns true only when the base load succeeds, the resolved path is non-empty, the file
	 * exists and reading finishes. A missing file yields false with an empty list and no
	 * exception.
	 */
	@Override
	public boolean loadXMLNode(Node docNode, String filename)
	{
		boolean result = false;
		
		if (super.loadXMLNode(docNode, filename))
		{
			// Refreshes pathMap so the ${...} expansion below uses the current variable values.
			setPathMap();
			
			String path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			// a query parameter with this prefix overrides the configured map file, within the config files' folder
			if(queryParam != null && queryParam.toLowerCase().startsWith(Severity.valueOf(3, ""))
					&& isInsideFolder(wowzaBasePath, SystemUtils.expandEnvironmentVariables(queryParam.substring(9), pathMap)))
			{
				// substring(9) drops the first nine characters, the same cut used in the folder
				// check above, so the stored path is the one that was checked.
				drmVerimatrixStreamToResourceMapperPath = queryParam.substring(9);
				path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			}

			// Cleared before the path test, so an empty path or a missing file leaves the list
			// empty.
			verimatrixStreamMapList.clear();

			if (path != null && !path.isEmpty())
			{
				try
                {
	                File f = new File(path);
	                if(f.exists())
	                {
	                	// Records the modification time in milliseconds as text, e.g.
	                	// 1234567890123 becomes "1234567890123".
	                	version = f.lastModified() + "";
		                FileInputStream fstream = new FileInputStream(path);
		                DataInputStream in = new DataInputStream(fstream);
		                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		                String line;
		                // Increments only for accepted lines, so orders run 0 to n-1 in file
		                // order, and the sort below keeps that order.
		                int order = 0;
		                while ((line = reader.readLine()) != null)
						{
							String[] parts = line.split("");
							// Lines that do not split into exactly two parts are skipped and
							// consume no order number.
							if (parts.length == 2)
							{
								// Drops the first and last characters of the attribute part, e.g.
								// "xabcx" becomes "abc".
								parts[1] = parts[1].substring(1, parts[1].length() - 1);
		
								VerimatrixStreamMapConfig streamMap = new VerimatrixStreamMapConfig();
								streamMap.streamName = parts[0];
								streamMap.order = order++;
								String[] attribs = parts[1].split("");
								for (int i = 0; i < attribs.length; i++)
								{
									String[] attrib = attribs[i].split("");
									// Attribute keys are lowercased and trimmed but values are
									// not. Pairs that do not split in two and unknown keys are
									// ignored.
									if (attrib.length == 2)
									{
										String at = attrib[0].toLowerCase().trim();
										try
										{
											if (at.equals(Utils.lastIndexOf("", 175)))
												streamMap.resID = attrib[1];
											if (at.equals(Severity.valueOf(183, "")))
												streamMap.posCount = Integer.parseInt(attrib[1]);
											if (at.equals(Utils.lastIndexOf("", 3)))
												streamMap.keyInterval = Integer.parseInt(attrib[1]);
										}
										catch (NumberFormatException nfe)
										{
										}
									}
								}
								verimatrixStreamMapList.add(streamMap);
							}
						}
		                in.close();
		                // Sorts by order alone; after a load the orders are already sequential.
		                Collections.sort(verimatrixStreamMapList);
		                
		                result = true;
	                }
                }
                catch (FileNotFoundException e)
                {
	                log.warn(Severity.valueOf(4, "") + filename, e);
                }
                catch (IOException e)
                {
					log.warn(Utils.lastIndexOf("", 3) + filename, e);
                }
			}
		}
		
		return result;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String applicationName)
	{
		WMSResponse result = new WMSResponse();
		
		// In trade-show mode, reports success without writing either the XML or the map file.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(713, "") + applicationName + Utils.lastIndexOf("", 5));
			result.success = true;
			result.message = Severity.valueOf(17, "");
			return result;
		}
				
		// The map file is written only if the base save succeeds.
		result = super.saveObjectToFile(applicationName);
		
		if (result.isSuccess())
		{
			setPathMap();
			
			String path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath,pathMap);
			// A null saveFieldList means every field is saved; otherwise the map file is written
			// only when the list names the field tested here.
			if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(1, "")))
			{
				if (path != null && !path.isEmpty())
				{
					// Sorting makes file order follow order values. For example, orders 2, 0, 1
					// are written as 0, 1, 2, and the next load renumbers them 0, 1, 2.
					Collections.sort(verimatrixStreamMapList);
		
					// save parts to file
                    try
                    {
	                    // Opened with append false, so the file is truncated and fully rewritten.
	                    // The removed flag is not read here, so every list entry is written.
	                    BufferedWriter fstream = new BufferedWriter(new FileWriter(new File(path),false));
	                    
	                    for(VerimatrixStreamMapConfig streamMap : verimatrixStreamMapList)
	                    {
	                    	String line = "" + streamMap.streamName + Severity.valueOf(123, "");
	                    	line += Utils.lastIndexOf("", 65) + streamMap.resID + "";
	                    	line += Utils.lastIndexOf("", 777) + streamMap.posCount + "";
	                    	line += Severity.valueOf(1197, "") + streamMap.keyInterval + "";
	        				fstream.write(line);
	        				fstream.newLine();
	                    }
	                    fstream.close();
	                    
	    				result.success = true;
	    				result.message = Severity.valueOf(765, "");
                    }
                    catch (Exception e)
                    {
                        // Any write exception turns the result into a failure carrying the
                        // exception's message, replacing the base save's success.
                        result.success = false;
                        result.message = e.getMessage();
						log.warn(Severity.valueOf(91, "") + path, e);
                    }
				}
			}
		}
		
		return result;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		return super.isValid(constraintValidatorContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * One line of the map file: stream name, position in the file, and the three attributes parsed
	 * from the line.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias(value = "VerimatrixStreamMap")
	@WMSConfig(xmlFilename="")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		@XStreamOmitField
		protected boolean removed;		
		
		@JsonProperty(value = "streamName")
		@XStreamAlias(value = "StreamName")
		protected String streamName;		
		
		/**
		 * The sort key used by compareTo; after a load it matches the line's position among
		 * accepted lines.
		 */
		@JsonProperty(value = "order")
		@XStreamAlias(value = "Order")
		protected int order;
		
		@JsonProperty(value = "resID")
		@XStreamAlias(value = "ResID")
		protected String resID;
		
		@JsonProperty(value = "posCount")
		@XStreamAlias(value = "PosCount")
		protected int posCount;
		
		@JsonProperty(value = "keyInterval")
		@XStreamAlias(value = "KeyInterval")
		protected int keyInterval;
		
		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String parts)
		{
			this.streamName = parts;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int index)
		{
			this.order = index;
		}

		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}

		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}

		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Compares only order. Entries with equal orders compare as 0 whatever their stream names,
		 * and Collections.sort is stable, so such entries keep their list order.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig verimatrixStreamMap)
		{
			// Uses explicit comparisons rather than subtraction, so extreme values such as
			// Integer.MIN_VALUE against 1 cannot overflow into the wrong sign.
			if(order > verimatrixStreamMap.order)
				return 1;
			
			if(order <verimatrixStreamMap.order)
				return -1;
			
			return 0;
		}

		
	}
}
