/*
 * Copies bytes from an input stream to an output stream on a thread the constructor starts, in
 * chunks of up to 4096 bytes, until end of stream, an IOException, or halt.
 */
package syvolia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Conector extends Thread {
	private OutputStream os;
	private InputStream in;
	private volatile boolean halt;
	private byte[] data = new byte[1024 * 4];
	
	public Conector(OutputStream os, InputStream in) {
		this.os = os;
		this.in = in;
		start();
	}
	
	public void run() {
		while(true) {
			if (halt)
				return;
			
			try {
				int n = in.read(data);
				if (n != -1)
					os.write(data, 0, n);
				else
					return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
		}
		
	}
	
	public void halt() {
		halt = true;
		this.interrupt();
	}
}
