/*
 * Runs IOfflineExtractor as its own Java process on a two-entry zip written by TestZip. It checks
 * that the process exits with 0 and writes both entries, including the one in a subdirectory,
 * under the destination directory.
 */
package offline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.jar.TestZip;

class IOfflineExtractorTest
{
	@TempDir
	Path tmp;

	@Test
	void theProgramExtractsTheArchiveUnderDest() throws Exception
	{
		File zip = TestZip.write(tmp.resolve("a.zip").toFile(), "top.txt", "top", "sub/in.txt", "in");
		File dest = tmp.resolve("dest").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"offline.IOfflineExtractor", zip.getPath(), dest.getPath(), "offline.IOfflineExtractor")
				.redirectErrorStream(true).start();
		// Output is read before waitFor so a full pipe cannot stall the child, and it becomes the
		// failure message.
		String output = new String(p.getInputStream().readAllBytes());

		assertEquals(0, p.waitFor(), output);
		assertEquals("top", Files.readString(dest.toPath().resolve("top.txt")));
		assertEquals("in", Files.readString(dest.toPath().resolve("sub/in.txt")));
	}
}
