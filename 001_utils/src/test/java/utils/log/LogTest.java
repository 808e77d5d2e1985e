/*
 * Tests Log, which is one instance per JVM. Two cases start a fresh JVM for behaviour that hangs
 * on first use. The others run in a fixed order against the shared instance in this JVM: order 2
 * gives Log a file, order 3 checks that a second setFilename only prunes old logs, and later
 * orders check trace levels, trace properties and error callbacks. Every case adds to the same
 * contents and state, so a later case can rely on what an earlier one left behind.
 */
package utils.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Log is one instance per JVM, so these cases share it in a fixed order. */
@TestMethodOrder(OrderAnnotation.class)
class LogTest
{
	/**
	 * Static, so one directory lasts for the whole class, and the log file opened in order 2 is
	 * still there and written in order 3.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void keepConsole()
	{
		Log.logToStdStreams(true);
	}

	/** Started in a fresh JVM, where nothing has read the default time zone yet. */
	public static class FirstUse
	{
		public static void main(String[] args)
		{
			// Console logging is chosen before the first line, the order that first use in a fresh
			// JVM relies on.
			Log.logToStdStreams(true);
			Log.println("first use");
		}
	}

	/** Started in a fresh JVM, where the first use captures System.out and System.err. */
	public static class CapturedFirst
	{
		public static void main(String[] args)
		{
			Log.println("captured");
			Log.logToStdStreams(true);
			Log.println("still captured");
			// Exit code 2 fails runFresh's assertion when the line logged after logToStdStreams
			// did not reach the captured contents.
			System.exit(Log.getContents().contains("still captured") ? 0 : 2);
		}
	}

	private static String runFresh(Class<?> main) throws Exception
	{
		// Both compiled trees are on the class path so the child can load Log and these nested
		// main classes; the paths are relative to the working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes" + File.pathSeparator + "target/test-classes", main.getName())
				.redirectErrorStream(true).start();
		// Output is read before waitFor and becomes the assertion's message.
		String output = new String(p.getInputStream().readAllBytes());

		assertEquals(0, p.waitFor(), output);
		return output;
	}

	@Test
	@Order(1)
	void theFirstUseInAFreshJvmLogs() throws Exception
	{
		String output = runFresh(FirstUse.class);
		assertTrue(output.contains("first use"), output);
	}

	/**
	 * Shares order 1 with the case above; each runs in its own JVM, so neither touches this JVM's
	 * Log.
	 */
	@Test
	@Order(1)
	void logToStdStreamsAfterTheFirstUseKeepsTheConsoleCaptured() throws Exception
	{
		runFresh(CapturedFirst.class);
	}

	@Test
	@Order(2)
	void setFilenameKeepsWhatWasLoggedBeforeIt() throws Exception
	{
		List<String> heard = new ArrayList<>();
		Log.addListener(heard::add);
		Log.println("before the file");
		Path first = Files.createDirectories(dir.resolve("first"));

		// The file's real name is read back with getActualFilename rather than built from the base
		// "first".
		assertTrue(Log.setFilename(first.toString(), "first"));
		Log.println("after the file");

		byte[] bytes = Files.readAllBytes(first.resolve(Log.getActualFilename()));
		// The log file begins with the UTF-8 byte order mark EF BB BF.
		assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, Arrays.copyOf(bytes, 3));
		String text = new String(bytes, StandardCharsets.UTF_8);
		// Lines logged before setFilename also end up in the file, and listeners hear lines logged
		// after it.
		assertTrue(text.contains("before the file") && text.contains("after the file"), text);
		assertTrue(heard.stream().anyMatch(line -> line.contains("after the file")));
		assertTrue(Log.getContents().contains("before the file"));
	}

	@Test
	@Order(3)
	void aSecondSetFilenamePrunesOldLogsButDoesNotTakeOver() throws Exception
	{
		Path second = Files.createDirectories(dir.resolve("second"));
		// app_old.log is 30 days old and matches the base "app", app_recent.log is one day old,
		// and other.log has another base, so only app_old.log is pruned.
		File old = touch(second.resolve("app_old.log"), 30);
		File recent = touch(second.resolve("app_recent.log"), 1);
		File other = touch(second.resolve("other.log"), 30);
		String firstName = Log.getActualFilename();

		assertTrue(Log.setFilename(second.toString(), "app"));
		Log.println("after the second call");

		assertFalse(old.exists());
		assertTrue(recent.exists() && other.exists());
		// The file from order 2 stays current, and later lines still go into the first directory.
		assertEquals(firstName, Log.getActualFilename());
		assertTrue(Files.readString(dir.resolve("first").resolve(firstName)).contains("after the second call"));
	}

	private static File touch(Path path, int daysOld) throws Exception
	{
		File file = Files.createFile(path).toFile();
		// 24L keeps the product long; in int, 30 days in milliseconds, 2,592,000,000, would
		// overflow.
		file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
		return file;
	}

	@Test
	@Order(4)
	void aTraceLineShowsItsLevelAndIsWrittenOnlyWhileItIsEnabled()
	{
		Log.warning("careful", this);
		Log.trace(Log.AUDIO, "audio-one", null);
		Log.addTraceLevel(Log.AUDIO);
		Log.trace(Log.AUDIO, "audio-two", this);
		Log.removeTraceLevel(Log.AUDIO);
		Log.trace(Log.AUDIO, "audio-three", null);

		String contents = Log.getContents();
		// A warning is marked > WARNING <, and the passed object's class appears in brackets as
		// log.LogTest.
		assertTrue(contents.contains("> WARNING < careful [log.LogTest] "), contents);
		// A trace line starts with its level name in lower case and ends in CRLF; the lines traced
		// while the level was off are never written.
		assertTrue(contents.contains("audio audio-two [log.LogTest] " + Log.CRLF), contents);
		assertFalse(contents.contains("audio-one") || contents.contains("audio-three"));
		// Out-of-range levels read as disabled here, while addTraceLevel throws Error for the same
		// values below.
		assertFalse(Log.isTraceLevelEnabled(-1));
		assertFalse(Log.isTraceLevelEnabled(Log.NUMBER_OF_TRACE_LEVELS));
	}

	@Test
	@Order(5)
	void tracePropertiesTurnOnTheNamedLevelsAndSkipUnknownNames()
	{
		Properties props = new Properties();
		// A key is trace. followed by a level name; an unknown name is logged as not added and
		// skipped.
		props.setProperty("trace.video", "true");
		props.setProperty("trace.nosuch", "true");
		Log.addTraceLevelsFromProperties(props);

		assertTrue(Log.isTraceLevelEnabled(Log.VIDEO));
		assertTrue(Log.getContents().contains("Could not add trace level: nosuch"));
	}

	@Test
	@Order(6)
	void errorCallsEveryCallbackAndAnOutOfRangeLevelThrows()
	{
		List<String> called = new ArrayList<>();
		Log.registerErrorCallback(message -> called.add("one " + message));
		Log.registerErrorCallback(message -> called.add("two " + message));
		Log.error("boom", null);
		// Both callbacks run, in the order they were registered.
		assertEquals(List.of("one boom", "two boom"), called);

		assertThrows(Error.class, () -> Log.addTraceLevel(-1));
		assertThrows(Error.class, () -> Log.addTraceLevel(Log.NUMBER_OF_TRACE_LEVELS));
	}
}
