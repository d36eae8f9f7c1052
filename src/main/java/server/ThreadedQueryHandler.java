package server;

import debug.Debuginfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sessions.SessionManager;

/**
 * Serves one query per socket. A pooled handler waits for its next socket and then goes back to
 * the server's pool; a handler given its socket before it runs is an additional one and ends
 * after that query.
 */
public class ThreadedQueryHandler implements Runnable {
	private int buffersize;
	private MultithreadedServer server;
	private SessionManager sm;
	private Socket socket;

	public ThreadedQueryHandler(int buffersize, SessionManager sm) {
		this.buffersize=buffersize;
		this.sm=sm;
	}

	public void setServer(MultithreadedServer server) {
		this.server=server;
	}

	/**
	 * Hands over a socket and wakes the waiting handler.
	 */
	public synchronized void setSocket(Socket socket) {
		this.socket=socket;
		notify();
	}

	public void run() {
		boolean additional;
		synchronized(this) {
			additional=(socket!=null);
		}
		while (true) {
			Socket s;
			synchronized(this) {
				while (socket==null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				s=socket;
			}
			try {
				s.setSoTimeout(server.requesttimeout);
				byte[] query=readQuery(s.getInputStream());
				new QueryHandler(sm,new ByteArrayInputStream(query),s.getInetAddress().getHostAddress(),new PrintStream(s.getOutputStream())).execute();
			} catch (Exception e) {
				new Debuginfo(3,"Cannot serve query: "+e.getMessage());
			}
			try {
				s.close();
			} catch (IOException e) {
			}
			synchronized(this) {
				socket=null;
			}
			if (additional)
				return;
			server.threads.addElement(this);
		}
	}

	/**
	 * Reads one query. A SAX pass over the incoming bytes stops at the end of the root element;
	 * the end of the stream, the request timeout or BufferSize bytes end it too.
	 */
	private byte[] readQuery(InputStream in) {
		final ByteArrayOutputStream data=new ByteArrayOutputStream();
		InputStream recorder=new FilterInputStream(in) {
			public int read() throws IOException {
				if (data.size()>=buffersize)
					return -1;
				int b=super.read();
				if (b>=0)
					data.write(b);
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (data.size()>=buffersize)
					return -1;
				int n=super.read(b,off,Math.min(len,buffersize-data.size()));
				if (n>0)
					data.write(b,off,n);
				return n;
			}

			/** The parser closes its input, which would close the socket. */
			public void close() {
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(recorder,new DefaultHandler() {
				int depth=0;

				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					depth++;
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {
					if (--depth==0)
						throw new SAXException("root element complete");
				}

				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (Exception e) {
			new Debuginfo(6,"Query read ended: "+e.getMessage());
		}
		return data.toByteArray();
	}
}
