package fmhost;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Starts a broker in the host stand-in on a FileMaker folder of its own under target/: the
 * shipped "FileMaker Java Extensions" settings, with lines added to the named files, and the
 * plug-in's codebase jar (its classes are on the test class path, as the start puts the jar there).
 */
public class TestHost {

	public static File extensions;

	/** files: pairs of file name and lines to add to it. */
	public static FileMakerHost startBroker(String broker, String... files) throws Exception {
		Path ext = newFolder();
		Path shipped = Paths.get("FileMaker Java Extensions");
		Files.copy(shipped.resolve("JavaCompanion.properties"), ext.resolve("JavaCompanion.properties"));
		Files.copy(shipped.resolve("MondoMail.properties"), ext.resolve("MondoMail.properties"));
		// Only the file has to exist, since the plug-in's classes come from the test class path.
		Files.createFile(ext.resolve("JavaCompanion.jar"));
		// files must come in pairs, as an odd count throws at files[i + 1]. The leading newline
		// keeps the added lines off the last shipped line.
		for (int i = 0; i < files.length; i += 2)
			Files.write(ext.resolve(files[i]), ("\n" + files[i + 1] + "\n").getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return new FileMakerHost(broker);
	}

	/** A FileMaker folder of its own with an empty "FileMaker Java Extensions" folder. */
	public static Path newFolder() throws IOException {
		Path root = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "fm");
		Path ext = Files.createDirectory(root.resolve("FileMaker Java Extensions"));
		extensions = ext.toFile();
		// Set before the FileMakerHost constructor runs, which falls back to user.dir only when
		// this is unset.
		System.setProperty("fmhost.fmroot", root.toAbsolutePath() + File.separator);
		return ext;
	}

	public static FileMakerHost start(String... files) throws Exception {
		return startBroker(FileMakerHost.BROKER, files);
	}

	public static String read(String fileName) throws IOException {
		return new String(Files.readAllBytes(new File(extensions, fileName).toPath()), StandardCharsets.ISO_8859_1);
	}

	public static int freePort() throws IOException {
		// The socket closes on return, so the port is free but has no listener until a caller
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
