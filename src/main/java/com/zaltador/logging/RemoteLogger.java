package com.zaltador.logging;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends each logged line to a log listener at host:port over TCP, one line per message, from a
 * daemon thread fed by a queue.
 */
public final class RemoteLogger extends Thread
{
	private final String host;
	private final int port;
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	
	
	public RemoteLogger(String host, int port)
	{
		super("RemoteLogger");
		this.host = host;
		this.port = port;
		setDaemon(true);
	}
	
	public void log(String message)
	{
		// The queue is unbounded, so offer does not drop a message. Lines wait here until the
		// socket is open.
		queue.offer(message);
	}
	
	@Override
	public void run()
	{
		try
		{
			// One connection serves the thread's whole life. Any failure ends the thread, and
			// later messages stay in the queue unsent.
			Socket socket = new Socket(host, port);
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			while(true)
			{
				writer.write(queue.take() + "\n");
				writer.flush();
			}
		}
		catch(Exception e)
		{
			Log.e("RemoteLogger", e);
		}
	}
}
