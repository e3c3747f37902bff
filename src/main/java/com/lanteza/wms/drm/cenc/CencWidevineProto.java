/*
 * Protocol buffer enum for the encryption algorithm of the Widevine CENC header, mapping each
 * constant to its wire number and back.
 */
package com.lanteza.wms.drm.cenc;

import com.google.protobuf.Internal;

/**
 * Protocol buffer types of the Widevine CENC header: the header's encryption algorithm.
 */
public final class CencWidevineProto
{
	private CencWidevineProto()
	{
	}

	public static final class WidevineCencHeader
	{
		private WidevineCencHeader()
		{
		}

		public enum Algorithm implements Internal.EnumLite
		{
			UNENCRYPTED(0),
			AESCTR(1);

			private static final Internal.EnumLiteMap<Algorithm> internalValueMap = new CencWidevineProto$WidevineCencHeader$Algorithm$1();

			private final int value;

			Algorithm(int value)
			{
				this.value = value;
			}

			@Override
			public int getNumber()
			{
				return value;
			}

			/**
			 * Searches the constants one by one and returns null for a number with no constant,
			 * e.g. valueOf(2) gives null while valueOf(1) gives AESCTR.
			 */
			public static Algorithm valueOf(int value)
			{
				for (Algorithm algorithm : values())
				{
					if (algorithm.value == value)
						return algorithm;
				}
				return null;
			}
		}
	}
}
