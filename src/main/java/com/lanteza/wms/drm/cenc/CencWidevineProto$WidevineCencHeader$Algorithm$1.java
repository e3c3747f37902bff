/*
 * Maps a protobuf wire number to the matching Widevine CENC header Algorithm constant through
 * Algorithm.valueOf, as protobuf's enum lookup interface requires.
 */
package com.lanteza.wms.drm.cenc;

import com.google.protobuf.Internal;

final class CencWidevineProto$WidevineCencHeader$Algorithm$1
  implements Internal.EnumLiteMap<CencWidevineProto.WidevineCencHeader.Algorithm>
{
  @Override
  public CencWidevineProto.WidevineCencHeader.Algorithm findValueByNumber(int number)
  {
    return CencWidevineProto.WidevineCencHeader.Algorithm.valueOf(number);
  }
}
