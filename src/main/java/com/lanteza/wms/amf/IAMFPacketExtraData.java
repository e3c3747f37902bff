package com.lanteza.wms.amf;

/**
 * Extra per-packet information carried along with an AMFPacket (by key).
 */
public interface IAMFPacketExtraData
{
}
