package com.lanteza.wms.stream.publish;

/**
 * Base of the publishing providers: settings shared by all providers.
 */
public abstract class PublishingProviderBase implements IPublishingProvider
{
	/**
	 * On by default; PublishingProviderMediaReader sends the reader's metadata only while this is
	 * true.
	 */
	protected boolean sendOnMetadata = true;

	public PublishingProviderBase()
	{
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
