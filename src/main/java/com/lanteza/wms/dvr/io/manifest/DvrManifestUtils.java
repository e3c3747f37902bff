package com.lanteza.wms.dvr.io.manifest;

/**
 * Naming of the manifest files of a DVR stream.
 */
public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_PREFIX = "manifest_";
	public static final String CONTAINER_MANIFEST_SUFFIX = ".xml";

	/**
	 * Name of the manifest file kept inside a chunk container (group folder).
	 */
	public static String createContainerManifestName(String containerName)
	{
		// A null container name is treated as empty, so the result still has the prefix and
		// suffix.
		String name = containerName == null ? "" : containerName;
		// Both slash kinds become underscores, so "a/b" gives "manifest_a_b.xml", which is a
		// single file name and not a path.
		name = name.replace('/', '_').replace('\\', '_');
		return CONTAINER_MANIFEST_PREFIX + name + CONTAINER_MANIFEST_SUFFIX;
	}
}
