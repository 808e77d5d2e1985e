/*
 * Tests OfflinePlaybackExtractor's setup after extraction and its cleanup filter on directories
 * laid out in a JUnit temporary folder. setUp builds an event directory holding a nested zip, an
 * optional event-name file and a launch properties file. It then fills the extractor's fields,
 * calls customSetup and returns the rewritten launch file. The tests check the nested extraction,
 * placeholder substitution, CRLF line endings and the marker file. The cleanup case sets marker
 * and preferences modification times for each directory and checks which ones the filter picks.
 */
package offline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.jar.TestZip;

class OfflinePlaybackExtractorTest
{
	@TempDir
	Path tmp;

	/** Lays out an extracted playback archive and runs the setup steps that follow extraction. */
	private String setUp(String launchProperties, boolean withEventName) throws Exception
	{
		File dir = tmp.resolve("evt").toFile();
		dir.mkdirs();
		TestZip.write(new File(dir, "nested.zip"), "inner/data.txt", "data");
		if (withEventName)
			Files.writeString(new File(dir, OfflinePlaybackExtractor.EVENTNAME_PROPERTIES).toPath(), "EventName=\"My Event\"\n");
		Path launchFile = Path.of(dir.getPath() + "\\" + OfflinePlaybackExtractor.PLAYBACK_PROPERTIES);
		Files.writeString(launchFile, launchProperties);

		OfflinePlaybackExtractor ex = new OfflinePlaybackExtractor();
		// The fields are assigned directly and must be set before customSetup, which works from
		// the directory, language and country.
		ex.unzipDirectory = dir.getPath();
		ex.language = "en";
		ex.country = "US";
		ex.customSetup();
		return Files.readString(launchFile);
	}

	@Test
	void customSetupExtractsNestedZipsFixesPropertiesAndMarksTheStart() throws Exception
	{
		String fixed = setUp("event=%eventname%\nloc=%local%\nlang=%locl%_%locc%\nmsg=a%20b\n", true);

		File dir = tmp.resolve("evt").toFile();
		assertEquals("data", Files.readString(dir.toPath().resolve("inner/data.txt")));
		assertFalse(new File(dir, "nested.zip").exists());
		// %local% becomes a file URL of the directory with backslashes turned into slashes, %20 is
		// decoded to a space, and every line now ends in CRLF.
		assertEquals("event=My Event\r\nloc=file://localhost/" + dir.getPath().replace('\\', '/')
				+ "\r\nlang=en_US\r\nmsg=a b\r\n", fixed);
		assertTrue(new File(dir, OfflinePlaybackExtractor.MARKER_FILE).exists());
	}

	@Test
	void theEventNameIsDashesWithoutEventnameProp() throws Exception
	{
		// Without the event-name file the placeholder is replaced by two dashes.
		assertEquals("event=--\r\n", setUp("event=%eventname%\n", false));
	}

	@Test
	void cleanupPicksADirectoryOnlyWhenItsPreferencesAreNewerThanItsMarker() throws Exception
	{
		long now = System.currentTimeMillis();
		// used has preferences a minute newer than its marker, running has the marker newer,
		// unlaunched has no marker, and file.zip is no directory, so only used passes.
		lay("used", now - 60000, now);
		lay("running", now, now - 60000);
		lay("unlaunched", -1, now);
		tmp.resolve("file.zip").toFile().createNewFile();

		// ZipFilenameFilter is an inner class, so it needs an enclosing extractor instance.
		String[] picked = tmp.toFile().list(new OfflinePlaybackExtractor().new ZipFilenameFilter());
		assertEquals("[used]", Arrays.toString(picked));
	}

	private void lay(String name, long markerTime, long preferencesTime) throws Exception
	{
		File dir = tmp.resolve(name).toFile();
		dir.mkdirs();
		File prefs = new File(dir, OfflinePlaybackExtractor.PREFERENCES_FILE);
		prefs.createNewFile();
		prefs.setLastModified(preferencesTime);
		// A negative marker time means the directory gets no marker file.
		if (markerTime >= 0)
		{
			File marker = new File(dir, OfflinePlaybackExtractor.MARKER_FILE);
			marker.createNewFile();
			marker.setLastModified(markerTime);
		}
	}
}
