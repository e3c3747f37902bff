/*
 * Serves the command interface port one request per connection. Received bytes are buffered on the
 * session until a blank line ends the request. The second word of the first line names the
 * command, and the registered command fills a response that is written before the connection is
 * closed. Commands are registered and looked up by lowercased name under the map's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Handler of the command interface port: reads one HTTP style request line, runs the named command, answers and closes.
 */
public class CommandInterfaceCommandHandler extends IoHandlerAdapter
{
	public static final String SESSION_BUFFER = "CommandInterfaceBuffer";
	/**
	 * Limit on bytes buffered while no blank line has been seen; a larger request closes the
	 * connection.
	 */
	public static final int MAX_REQUEST_SIZE = 16384;

	private IServer server = null;
	private Map<String, ICommandInterfaceCommand> commands = new HashMap<String, ICommandInterfaceCommand>();

	public CommandInterfaceCommandHandler(IServer server)
	{
		this.server = server;
	}

	public IServer getServer()
	{
		return server;
	}

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		synchronized(commands)
		{
			commands.put(name.toLowerCase(), command);
		}
	}

	public ICommandInterfaceCommand getCommand(String name)
	{
		if (name == null)
			return null;
		synchronized(commands)
		{
			return commands.get(name.toLowerCase());
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (!(message instanceof ByteBuffer))
			return;

		ByteBuffer in = (ByteBuffer)message;
		// The buffer is kept on the session because one request may arrive in several reads.
		ByteArrayOutputStream buffer = (ByteArrayOutputStream)session.getAttribute(SESSION_BUFFER);
		if (buffer == null)
		{
			buffer = new ByteArrayOutputStream();
			session.setAttribute(SESSION_BUFFER, buffer);
		}
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		buffer.write(bytes, 0, bytes.length);

		String data = null;
		try
		{
			data = new String(buffer.toByteArray(), "ISO-8859-1");
		}
		catch (Exception e)
		{
			session.close();
			return;
		}

		// Accepts CRLF or bare LF line ends; bytes after the blank line are not used.
		int end = data.indexOf("\r\n\r\n");
		if (end < 0)
			end = data.indexOf("\n\n");
		if (end < 0)
		{
			if (buffer.size() > MAX_REQUEST_SIZE)
				session.close();
			return;
		}
		// Removed once a request is complete, so a later read on this connection starts a new
		// buffer.
		session.removeAttribute(SESSION_BUFFER);

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		String firstLine = data.substring(0, data.indexOf('\n') >= 0 ? data.indexOf('\n') : data.length()).trim();
		// E.g. 'GET /name HTTP/1.0' gives parts[1] '/name'; a first line with no space gives 400.
		String[] parts = firstLine.split(" ");
		if (parts.length < 2)
		{
			response.setResponseCode(400);
		}
		else
		{
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage(session, parts[1]);
			ICommandInterfaceCommand command = getCommand(request.getCommand());
			if (command == null)
			{
				// Status codes: 404 for an unknown command, 400 when canHandle refuses, 500 when
				// invoke throws.
				response.setResponseCode(404);
			}
			else if (!command.canHandle(request))
			{
				response.setResponseCode(400);
			}
			else
			{
				try
				{
					command.invoke(request, response);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error("Command failed: " + request.getCommand(), e);
					response.setResponseCode(500);
				}
			}
		}

		if (session.isConnected())
		{
			byte[] out = response.serialize();
			ByteBuffer outBuffer = ByteBuffer.allocate(out.length);
			outBuffer.put(out);
			outBuffer.flip();
			session.write(outBuffer);
			session.close();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).debug("Command interface: " + cause.toString());
		session.close();
	}
}
