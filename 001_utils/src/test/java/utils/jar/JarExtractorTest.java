/*
 * Exercises JarExtractor on small archives written by TestZip or JarOutputStream in a temporary
 * folder. The cases cover extracting a file archive while a monitor is told of each entry,
 * extracting only the named entries from a URL, and reading names, count and single entries. They
 * also cover an entry named by its extra field, a file that cannot be written, an entry whose path
 * climbs out of the destination, and a missing source or destination. Log is sent to the console
 * once, before any case runs.
 */
package utils.jar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.log.Log;

class JarExtractorTest
{
	@TempDir
	Path tmp;

	@BeforeAll
	static void keepConsole()
	{
		Log.logToStdStreams(true);
	}

	private File archive() throws Exception
	{
		// Three entries, a top-level file, a directory entry and a file inside it, so every count
		// includes the directory.
		return TestZip.write(tmp.resolve("a.zip").toFile(), "top.txt", "top", "dir/", "", "dir/b.txt", "bee");
	}

	@Test
	void extractsAllEntriesFromAFileAndTellsTheMonitorOfEach() throws Exception
	{
		File dest = tmp.resolve("out").toFile();
		List<String> calls = new ArrayList<>();
		new JarExtractor(dest.getPath(), archive().getPath(), null, (n, total) -> calls.add(n + "/" + total)).unjarIt();

		assertEquals("top", Files.readString(dest.toPath().resolve("top.txt")));
		assertEquals("bee", Files.readString(dest.toPath().resolve("dir/b.txt")));
		// The monitor is called once per entry, the directory included, with the running count and
		// the total of three.
		assertEquals(List.of("1/3", "2/3", "3/3"), calls);
	}

	@Test
	void extractsOnlyTheNamedEntriesFromAURL() throws Exception
	{
		File dest = tmp.resolve("out").toFile();
		// The wanted name uses the platform separator rather than the slash stored in the zip.
		JarExtractor.extractJar(dest.getPath(), archive().toURI().toURL(), new String[] {"dir" + File.separator + "b.txt"});

		assertTrue(new File(dest, "dir/b.txt").exists());
		assertFalse(new File(dest, "top.txt").exists());
	}

	@Test
	void readsNamesCountAndEntries() throws Exception
	{
		// Only the source is read here; the destination is never written.
		JarExtractor ex = new JarExtractor("unused", archive().getPath(), null, null);

		assertEquals(List.of("top.txt", "dir/", "dir/b.txt"), new ArrayList<Object>(ex.getNames()));
		assertEquals(3, ex.getNumEntries());
		assertEquals("dir/b.txt", ex.getEntry("dir/b.txt").getName());
		assertNull(ex.getEntry("missing.txt"));
	}

	@Test
	void aStandardExtraFieldKeepsTheEntryNameAndAnyOtherNamesTheEntry() throws Exception
	{
		File jar = tmp.resolve("a.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// the first entry of a jar carries the JAR marker as its extra field
			out.putNextEntry(new ZipEntry("marked.txt"));
			out.write('m');
			ZipEntry named = new ZipEntry("stored");
			// The extra field holds plain name bytes, and the extractor takes them as the entry's
			// name, while the JAR marker on the first entry leaves marked.txt as it is.
			named.setExtra("named.txt".getBytes("UTF8"));
			out.putNextEntry(named);
			out.write('n');
		}
		File dest = tmp.resolve("out").toFile();
		JarExtractor ex = new JarExtractor(dest.getPath(), jar.getPath(), null, null);
		ex.unjarIt();

		assertEquals(List.of("marked.txt", "named.txt"), new ArrayList<Object>(ex.getNames()));
		assertEquals("m", Files.readString(dest.toPath().resolve("marked.txt")));
		assertEquals("n", Files.readString(dest.toPath().resolve("named.txt")));
	}

	@Test
	void aFileThatCannotBeWrittenFailsTheExtraction() throws Exception
	{
		File dest = tmp.resolve("out").toFile();
		// A directory already sitting at top.txt's path makes writing that entry fail.
		new File(dest, "top.txt").mkdirs();

		assertThrows(IOException.class, () -> JarExtractor.extractJar(dest.getPath(), archive().getPath(), null));
	}

	@Test
	void skipsAnEntryWhosePathLeavesTheDestination() throws Exception
	{
		// ../evil.txt would land beside out in tmp; the extractor skips it and still writes
		// ok.txt.
		File zip = TestZip.write(tmp.resolve("evil.zip").toFile(), "../evil.txt", "x", "ok.txt", "y");
		File dest = tmp.resolve("out").toFile();
		JarExtractor.extractJar(dest.getPath(), zip.getPath(), null);

		assertTrue(new File(dest, "ok.txt").exists());
		assertFalse(tmp.resolve("evil.txt").toFile().exists());
	}

	@Test
	void throwsWithoutSourceOrDestination() throws Exception
	{
		// The cast picks the constructor that takes the source as a String.
		JarExtractor noSource = new JarExtractor("out", (String) null, null, null);
		assertThrows(Exception.class, noSource::unjarIt);
		assertThrows(Exception.class, noSource::getNames);
		assertThrows(Exception.class, noSource::getNumEntries);
		Exception e = assertThrows(Exception.class, () -> JarExtractor.extractJar(null, archive().getPath(), null));
		assertEquals("No destination file specified", e.getMessage());
	}
}
