/*
 * Callback that takes a slice of message bytes to send.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] messageBytes, int offset, int length);
}
