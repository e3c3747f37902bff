/*
 * Policy contract for versioned DVR streams. It picks an archive strategy and chooses which
 * existing store to record into or play from. Given a sorted set of integer versions and the main
 * manifest properties, it decides whether an archived stream is handled or loaded, and whether an
 * archived store is deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileSystemName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileSystemName, SortedSet<Integer> streamVersions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStore);
}
