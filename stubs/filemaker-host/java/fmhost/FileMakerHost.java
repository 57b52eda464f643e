package fmhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Stand-in for FileMaker Pro and its native JavaCompanion plug-in: loads the stand-in natives
 * (libfmhost.so), creates the broker, hands it each line of standard input as the data of
 * External("JAVB-Command", data), prints each reply, and shuts the broker down at the end of input.
 * The broker class may be named as the first argument.
 */
public class FileMakerHost {

	public static final String BROKER = "com.synonex.filemaker.FMPluginBroker";

	/** System.out as it was before the broker redirected it to its log. */
	public static final PrintStream out = System.out;

	private final Object broker;

	public FileMakerHost(String brokerClass) throws Exception {
		System.load(new File(System.getProperty("fmhost.library", "target/libfmhost.so")).getAbsolutePath());
		if (System.getProperty("fmhost.fmroot") == null)
			System.setProperty("fmhost.fmroot", System.getProperty("user.dir") + File.separator);
		if (System.getProperty("fmhost.checkqueue") == null)
			System.setProperty("fmhost.checkqueue", "false");
		broker = Class.forName(brokerClass).getConstructor().newInstance();
	}

	/** Evaluates External("JAVB-Command", data) and answers the reply as FileMaker receives it. */
	public byte[] send(byte[] data) throws Exception {
		Method dispatch = broker.getClass().getMethod("dispatchBytesToExternal", String.class, byte[].class);
		return (byte[]) dispatch.invoke(broker, "JAVB-Command", data);
	}

	public String call(String data) throws Exception {
		return new String(send(data.getBytes()));
	}

	/** FileMaker quits. */
	public void shutdown() throws Exception {
		broker.getClass().getMethod("doShutdown").invoke(broker);
	}

	public static void main(String[] args) throws Exception {
		FileMakerHost host = new FileMakerHost(args.length > 0 ? args[0] : BROKER);
		InputStream in = System.in;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// FileMaker data holds \r, so lines end at \n only
		while ((c = in.read()) != -1 || line.size() > 0) {
			if (c != -1 && c != '\n') {
				line.write(c);
				continue;
			}
			out.write(host.send(line.toByteArray()));
			out.println();
			out.flush();
			line.reset();
			if (c == -1)
				break;
		}
		host.shutdown();
	}
}
