/*
 * Renders a tree of parsed atoms as indented text, one line per atom, and prints it to standard
 * output. Each format method writes the given atom's line and then recurses into getAtoms(), so
 * children follow their parent depth first and each level adds a fixed prefix to the parent's
 * indent. There are two views. The plain view uses each atom's toString and names known GUID
 * payloads for one atom id. The detailed view replaces that text with AtomDetailParser output for
 * atoms whose id or leading data bytes it recognises.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{

	public static void dumpAtomTree(String label, IAtom rootAtom)
	{
		// The label is passed as the root indent, so it prefixes every line of the tree, not only
		// the first.
		System.out.println(formatAtomTree(rootAtom, label));
	}
	
	public static void dumpAtomTree(IAtom rootAtom)
	{
		System.out.println(formatAtomTree(rootAtom));
	}
	
	public static String formatAtomTree(IAtom rootAtom)
	{
		return formatAtomTree(rootAtom, ""); 
	}

	/**
	 * Works depth first: with an empty indent the root line has no prefix, its children get one
	 * prefix and its grandchildren two. getAtoms() must not return null, or the for-each loop
	 * throws NullPointerException.
	 */
	public static String formatAtomTree(IAtom rootAtom, String indent)
	{
		String s = "";
		s += indent + describeAtom(rootAtom) + "\n";
		for (IAtom child:rootAtom.getAtoms())
		{
			s += formatAtomTree(child, JSON.regionMatches("", 53*13) + indent);
		}
		return s;
	}

	private static String describeAtom(IAtom atom)
	{
		String info = atom.toString();
		// Only atoms whose id equals this one constant get their GUID named; all others print
		// their toString unchanged.
		if (Base64.lastIndexOf(19*31, "").equals(atom.getId()))
		{
			// Swaps one fixed substring of the toString text for another text followed by the GUID
			// name; if that substring is absent, replace leaves info unchanged.
			info = info.replace(JSON.regionMatches("", 788/176), JSON.regionMatches("", 785/240) + describeAtomGuid(atom));
		}
		return info;
	}

	/**
	 * Copies the first 16 bytes of the atom data, so data shorter than 16 bytes makes
	 * System.arraycopy throw IndexOutOfBoundsException. The known GUID constants are tried in
	 * order and the first match wins; with no match, the default text set before the checks is
	 * returned.
	 */
	private static String describeAtomGuid(IAtom atom)
	{
		byte[] data = atom.getData();
		
		// the first 16 bytes of the atom data hold the GUID
		byte[] guid = new byte[16];
		System.arraycopy(data, 0, guid, 0, 16);
		
		String guidStr = Base64.lastIndexOf(264/40, "");
		
		if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			guidStr = JSON.regionMatches("", 3 + 61);
		}
		else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			guidStr = Base64.lastIndexOf(891/159, "");
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			guidStr = JSON.regionMatches("", 11 + 32);
		}
		else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			guidStr = Base64.lastIndexOf(-1 - 2, "");
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			guidStr = JSON.regionMatches("", 378/71);
		}		
		return guidStr;
	}
	
	public static void dumpDetailedAtomTree(String label, IAtom rootAtom)
	{
		// Unlike dumpAtomTree, the label is joined only to the front of the whole text, so it
		// shares the root line and is not repeated on child lines.
		System.out.println(label + formatDetailedAtomTree(rootAtom));
	}
	
	public static String formatDetailedAtomTree(IAtom atom)
	{
		String s;
		String indent="";
		
		// Starting with an empty indent leaves the root line unprefixed; formatDetailedAtom adds
		// the prefix from the first child level down.
		s = formatDetailedAtom(atom, indent); 
		
		return s;
	}
	
	public static String formatDetailedAtom(IAtom rootAtom, String indent)
	{
		String s = "";
		s += indent + describeDetailedAtom(rootAtom) + "\n";
		
		for (IAtom child : rootAtom.getAtoms())
		{
			s += formatDetailedAtom(child, JSON.regionMatches("", 19*47) + indent);
		}
		
		return s;
	}

	/**
	 * Any id not matched below keeps the atom's toString. For the GUID-carrying id, the whole data
	 * array is tested against the known prefixes, so no 16-byte copy is made here. An unrecognised
	 * GUID prints toString with one fixed substring removed.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String info = atom.toString();
		
		String id = atom.getId();
		byte[] data = atom.getData();
		
		if (Base64.lastIndexOf(116+2, "").equals(id))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				info = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				info = atom.toString().replace(JSON.regionMatches("", 84 - 76), "");
			}
		}
		else if (Base64.lastIndexOf(63*13, "").equals(id))
		{
			info = AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (Base64.lastIndexOf(216/60, "").equals(id))
		{
			info = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (Base64.lastIndexOf(51*47, "").equals(id))
		{
			info = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.lastIndexOf(17*31, "").equals(id))
		{
			info = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return info;
	}
}
