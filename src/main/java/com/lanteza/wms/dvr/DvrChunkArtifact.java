/*
 * Plain holder naming a chunk artifact by container and artifact name with its size; toString
 * prints "container/artifact (size)".
 */
package com.lanteza.wms.dvr;

public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String toString()
	{
		return container + "/" + artifact + " (" + size + ")";
	}
}
