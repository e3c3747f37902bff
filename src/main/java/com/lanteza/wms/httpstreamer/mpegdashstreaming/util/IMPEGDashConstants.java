/*
 * Collects shared constants for MPEG-DASH streaming, with no state or behaviour. It holds integer
 * codes for chunk types, chunk formats, chunk sets, manifest id styles and profiles, and several
 * codes index a label table whose entries sit in the same order. It also holds MIME types, XML
 * namespaces, schema locations and DASH profile URNs for building MPD manifests. Indentation
 * strings and brace-delimited placeholders let manifest templates be assembled first and filled
 * with request values afterwards.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
	/**
	 * Default chunk duration target of 10000, and default counts of 5 for the chunk list, the
	 * playlist and the repeater.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public static final int DEFAULT_MAXCHUNKCOUNT = 5;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;

	/**
	 * CHUNK_TYPE codes 0 through 3 index the four entries of CHUNK_TYPE_STRINGS;
	 * CHUNK_TYPE_UNKNOWN (-1) has no entry and must be handled before indexing.
	 */
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;
	public static final String CHUNK_TYPE_STRINGS[] = { JSON.regionMatches("", 26 + 40), JSON.regionMatches("", 19 - -3), JSON.regionMatches("", 36 - 6), Base64.lastIndexOf( -41 - -42, "ecwe") };

	/**
	 * CHUNK_FORMAT codes 0 through 2 index the three entries of CHUNK_FORMAT_STRINGS; -1 has no
	 * entry.
	 */
	public static final int CHUNK_FORMAT_UNKNOWN = -1;
	public static final int CHUNK_FORMAT_M4S = 0;
	public static final int CHUNK_FORMAT_TS = 1;
	public static final int CHUNK_FORMAT_WEBM = 2;
	public static final String CHUNK_FORMAT_STRINGS[] = { JSON.regionMatches("", 29 - -34), Base64.lastIndexOf( 18+42, ""), JSON.regionMatches("tagk", 856 / 237) };

	/**
	 * Index -1 designates the initialization chunk rather than a media chunk.
	 */
	public static final int INITIALIZATION_CHUNK_INDEX = -1;
	
	/**
	 * CHUNKSET_TOTAL counts the four sets numbered 0 through 3, so it can size an array with one
	 * slot per set.
	 */
	public static final int CHUNKSET_UNKNOWN = -1;
	public static final int CHUNKSET_M4S_AV = 0;
	public static final int CHUNKSET_M4S_MUXED = 1;
	public static final int CHUNKSET_TS = 2;
	public static final int CHUNKSET_WEBM = 3;
	public static final int CHUNKSET_TOTAL = 4;

	public static final String MIMETYPE_MEDIA_WEBM = "";
	/**
	 * MIME types for media chunks in MP4 video, MP4 audio and MPEG-2 TS form.
	 */
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";

	/**
	 * Manifest id codes 0 through 4 index the five entries of MANIFEST_STRINGS; the default is the
	 * time-based style, code 0.
	 */
	public static final int MANIFESTID_UNKNOWN = -1;
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;
	public static final String MANIFEST_STRINGS[] = { Base64.lastIndexOf( 23 - -46, "1/*-"), JSON.regionMatches("", 47 * 51), JSON.regionMatches("", 1202 / 202), Base64.lastIndexOf( 58+40, ".*710.,,%"), Base64.lastIndexOf( 57 - 34, "") };
	
	/**
	 * Each level adds four spaces, so LEVEL3 is twelve spaces; CRLF_STR holds only a newline
	 * character.
	 */
	public static final String LEVEL1 = "    ";
	public static final String LEVEL2 = LEVEL1+LEVEL1;
	public static final String LEVEL3 = LEVEL2+LEVEL1;
	public static final String LEVEL4 = LEVEL3+LEVEL1;
	public static final String LEVEL5 = LEVEL4+LEVEL1;
	public static final String CRLF_STR = "\n";

	/**
	 * Brace-delimited placeholders left in manifest text and replaced with per-request values
	 * later.
	 */
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "";
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
	public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
	

	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	/**
	 * Expands to
	 * <Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>
	 * plus a newline, so the inner placeholders still need replacing after this template is
	 * inserted.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+MANIFEST_PLACEHOLDER_FILENAME+MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING+"</Location>"+CRLF_STR;
	
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Same path as the Location template but it ends with a slash after the stream name and has no
	 * file name or query string.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/</BaseURL>"+CRLF_STR;

	/**
	 * Placeholders for the media, audio and video representations and their bitrates.
	 */
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";

	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

	/**
	 * Base name used for chunk files.
	 */
	public static final String CHUNK_NAME = "chunk";
	
	/**
	 * Label arrays per profile: WEBM discrete has three labels, WEBM muxed two, M4S discrete
	 * three, M4S muxed two and TS one.
	 */
	public static final String PROFILE_STRING_WEBM_DISCRETE[] = { Base64.lastIndexOf( 426 / 120, ""), JSON.regionMatches("", 90 + 117), Base64.lastIndexOf( 45*45, "")};
	
	public static final String PROFILE_STRING_WEBM_MUXED[] = { Base64.lastIndexOf( 45*7, ""), JSON.regionMatches("", 5 - -64)};
	public static final String PROFILE_STRING_M4S_DISCRETE[] = { JSON.regionMatches("", 50 + 84), Base64.lastIndexOf( 57*5, ""), Base64.lastIndexOf( 354 / 65, "")};
	public static final String PROFILE_STRING_M4S_MUXED[] = { Base64.lastIndexOf( 1616 / 247, ""), Base64.lastIndexOf( 810 / 150, "")};
	public static final String PROFILE_STRING_TS[] = { JSON.regionMatches("", 7 * 45)};

	/**
	 * PROFILE codes index PROFILE_STRINGS, and PROFILE_TOTAL (5) equals its row count; the default
	 * is M4S discrete, code 2.
	 */
	public static final int PROFILE_UNKNOWN = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0;
	public static final int PROFILE_WEBM_MUXED = 1;
	public static final int PROFILE_M4S_DISCRETE = 2;
	public static final int PROFILE_M4S_MUXED = 3;
	public static final int PROFILE_TS = 4;
	public static final int PROFILE_TOTAL = 5;
	public static final int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;

	/**
	 * Rows are ordered to match the PROFILE codes, so PROFILE_M4S_MUXED (3) selects
	 * PROFILE_STRING_M4S_MUXED.
	 */
	public static final String PROFILE_STRINGS[][] = {
	PROFILE_STRING_WEBM_DISCRETE,
			PROFILE_STRING_WEBM_MUXED,
			PROFILE_STRING_M4S_DISCRETE,
			PROFILE_STRING_M4S_MUXED,
			PROFILE_STRING_TS };

	// Mime types for Representations
	public static final String MPD_WEBM_MIMETYPE = "";
	/**
	 * MIME types for Representation elements.
	 */
	public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE = "video/3gpp";

	/**
	 * XML declaration that opens the MPD document.
	 */
	public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Namespace URIs for XML Schema instance and PlayReady.
	 */
	public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";

	public static final String MPD_MP4_PROTECTION_SCHEME = "";
	/**
	 * Protection scheme URI for MPEG-2 TS content and the CENC namespace.
	 */
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	
	/**
	 * schemaLocation value pairing the DASH MPD namespace with its XSD location.
	 */
	public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
	public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
	/**
	 * DASH profile URNs for the ISO base media file format main and live profiles and the full
	 * profile.
	 */
	public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";

	public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";

	/**
	 * Scheme URIs for describing audio channel configuration in the MPD.
	 */
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	
	/**
	 * Scheme URIs for audio purpose classification and DASH roles.
	 */
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";
	
	/**
	 * 307 is the HTTP Temporary Redirect status, the default for DASH HTTP redirects.
	 */
	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
}
