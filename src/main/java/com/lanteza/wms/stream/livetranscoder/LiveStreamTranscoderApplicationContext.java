/*
 * Holds the transcoder settings of one application instance. The instance is fixed at
 * construction. The template name, template folder and profile folder start null and change only
 * through their setters.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance: template name and folders.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	/**
	 * The instance is stored as given, and no member replaces it later.
	 */
	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
