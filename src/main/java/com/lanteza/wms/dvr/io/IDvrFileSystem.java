/*
 * Storage contract for DVR streams: a base path holding a stream container whose artifacts live in
 * named containers. It covers create, delete, move, rename, existence, listing, size and
 * absolute-path operations.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Joins a container and an artifact name into one path, as in container/artifact.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newContainerBasePath);
	public boolean delete(String artifactPath);
	public boolean delete(String artifactContainer, String artifactName);
	public String[] listContainerArtifacts(String artifactContainer);
	public String[] listContainers();
	public boolean createContainer(String artifactContainer);
	public boolean rename(String oldArtifactPath, String newArtifactPath);
	public boolean exists(String artifactPath);
	public boolean exists(String artifactContainer, String artifactName);
	public boolean doesStreamContainerExist(String streamContainer);
	public String getAbsolutePath(String artifactPath);
	public String getBasePath();
	public long getSize(String artifactPath);
}
