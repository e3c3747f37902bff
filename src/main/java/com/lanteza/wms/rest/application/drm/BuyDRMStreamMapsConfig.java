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
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;
	
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig()
	{
		super();
	}

	public BuyDRMStreamMapsConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
	public boolean loadXMLNode(Node xmlNode, String filePath)
	{
		boolean rc = false;
		if (super.loadXMLNode(xmlNode, filePath))
		{
			setPathMap();
			String filename = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);

			// a query parameter with this prefix overrides the configured map file, within the config files' folder
			if (queryParam != null && queryParam.toLowerCase().startsWith(Severity.valueOf(447 / 105, "bljbfhgn1"))
					&& isInsideFolder(wowzaBasePath, SystemUtils.expandEnvironmentVariables(queryParam.substring(9), pathMap)))
			{
				this.drmBuyDRMStreamNameMapFile = queryParam.substring(9);
				filename = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			}
			
			buyDRMStreamMapList.clear();
			
			if (filename != null && !filename.isEmpty())
			{
				try
				{
					File f = new File(filename);
					if (f.exists())
					{
						this.version = f.lastModified() + "";
						FileInputStream fstream = new FileInputStream(filename);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine = null;
						int i=0;
						while ((strLine = br.readLine()) != null)
						{
							String[] fields = strLine.split("=");

							if (fields.length == 2)
							{
								fields[1] = fields[1].substring(1, fields[1].length() - 1);
								
								BuyDRMStreamMapConfig aBuyDRMStreamMapConfig = new BuyDRMStreamMapConfig();
								aBuyDRMStreamMapConfig.streamName = fields[0];
								aBuyDRMStreamMapConfig.order = i++;

								String[] props = fields[1].split(",");
								for (int j = 0; j < props.length; j++)
								{
									String[] kv = props[j].split(":");
									if (kv.length == 2)
									{
										String key = kv[0].toLowerCase().trim();
										if (key.equals(Severity.valueOf(5 * 27, "lmpco")))
											aBuyDRMStreamMapConfig.keyID = kv[1];
										if (key.equals(Severity.valueOf(-33 - 27, "'*(3-'>\"(")))
											aBuyDRMStreamMapConfig.contentID = kv[1];
										if (key.equals(Utils.lastIndexOf("dooelgk", 55 * 63)))
											aBuyDRMStreamMapConfig.mediaID = kv[1];
									}
								}
								buyDRMStreamMapList.add(aBuyDRMStreamMapConfig);
							}
						}
						in.close();
						Collections.sort(buyDRMStreamMapList);
						rc = true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Utils.lastIndexOf("\u001b73%a,,0e (='.k \"/+9?5s'!$294z6=-~<oodjc?&", 106 - 13) + filePath,e);
				}
				catch (IOException e)
				{
					log.warn(Severity.valueOf(57 * 11, "\u0003&:4;=4z73<:6nf\"ppwcfe)gj|-m`~w{t.5") + filePath,e);
				}

			}
		}
		return rc;
	}

	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.lastIndexOf("V@US(HZB6-]nfx|t4M[[81", 820 / 186) + filePath + Utils.lastIndexOf("-?&Nf)~ymik/cy}d4xys}7:;Rrj?cnonmqrnfn*hdl`hub<", 268 / 61));
			response.success = true;
			response.message = Severity.valueOf(33 * 51, "@ucss");
			return response;
		}
	
		response = super.saveObjectToFile(filePath);

		if (response.isSuccess())
		{
			setPathMap();
			String filename = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);

			if ( (this.saveFieldList == null  || this.saveFieldList.contains(Severity.valueOf(41 * 25, "cwz@WKT|{oja@o\u007f\\xag"))) && (filename != null && !filename.isEmpty()) && response.isSuccess())
			{
				response.success = true;
				
				Collections.sort(buyDRMStreamMapList);
				
				try
				{
					BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename), false));
					for (BuyDRMStreamMapConfig config : buyDRMStreamMapList)
					{
						String output = "" + config.streamName;
						output += Utils.lastIndexOf("\u007f8", 1 - 31);
						output +=  Severity.valueOf(103 + 68, "`itGk*") + config.keyID + ",";
						output +=  Severity.valueOf(706 / 139, "fii|ld\u007fEi4") + config.contentID + ",";
						output +=  Severity.valueOf(92 + 66, "szdhcJ`?") + config.mediaID;
						output += "}";
						
						out.write(output);
						out.newLine();
					}
					
					out.close();
					response.success = true;
					response.message = Severity.valueOf(1154 / 165, "Uf~ln");
				}
				catch (Exception e)
				{
					response.success = false;
					response.message = e.getMessage();
					log.warn(Utils.lastIndexOf("Svjdkmd*xm{gaw1agfpwz8t{k<~qqfhe9$", 677 / 210) + filePath,e);
				}
			}

		}
		return response;
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean rc = true;
		if (!super.isValid(context))
			rc = false;

		return rc;
	}
	
	public boolean hasWarnings()
	{
		boolean rc = false;
		if (super.hasWarnings())
			rc = true;
		return rc;
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String kind, String href, WMSClientSecurity security)
	{
		return getObjectFromREST(kind, href, "", security);
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String kind, String href, String query, WMSClientSecurity security)
	{
		Map<String,String> keyValues = new HashMap<String,String>();
		keyValues.put(Severity.valueOf(97 - 30, "5,*53"), kind);
		keyValues.put(Severity.valueOf(45 * 61, "xjkR|sz"), href);
		String url = getUrl(keyValues, BuyDRMStreamMapsConfig.class);
		
		if (query != null && !query.isEmpty())
		{
			try
			{
				url += "?" + URLEncoder.encode(query, Severity.valueOf(29 + 39, "\u0011\u0011\0jp"));
			}
			catch(UnsupportedEncodingException e)
			{
				log.warn(Severity.valueOf(124 + 30, "Ouohnoosvf`%cikfnbbj4/") + query,e);
			}
		}		
		
		return (BuyDRMStreamMapsConfig) getObjectFromREST(url, BuyDRMStreamMapsConfig.class, security);
	}

	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		@JsonProperty("order") 
		@XStreamAlias("Order")		
		protected int order;
		
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")	
		protected String keyID;
		
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")	
		protected String contentID;
		
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")	
		protected String mediaID;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public int getOrder()
		{
			return this.order;
		}
		
		public void setOrder(int order)
		{
			this.order = order;
		}
		
		public String getKeyID()
		{
			return this.keyID;
		}
		
		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID()
		{
			return this.contentID;
		}
		
		public void setContentID(String keyID)
		{
			this.contentID = keyID;
		}

		public String getMediaID()
		{
			return this.mediaID;
		}
		
		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}
		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		@Override
		public int compareTo(BuyDRMStreamMapConfig other)
		{
			if (this.order > other.order)
				return 1;
			else if (this.order < other.order)
				return -1;
			return 0;
		}
	}
}
