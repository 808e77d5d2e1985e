/*
 * Checks that PropertyInputStream yields the same bytes and properties as a plain file stream. The
 * load helper closes every stream it is given. The tests compare inputs sized around the
 * 8,192-byte reads of Properties.load, multi-byte UTF-8 text read through a small buffer and
 * through readAllBytes, and an ISO-8859-1 file opened by its encoding name.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyInputStreamTest
{
	@TempDir
	Path tmp;

	private static Properties load(InputStream in) throws Exception
	{
		Properties props = new Properties();
		try (in)
		{
			props.load(in);
		}
		return props;
	}

	@Test
	void aFileLongerThanOneReadLoadsAsThroughAFileInputStream() throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; i++)
			text.append("key").append(i).append("=value number ").append(i).append('\n');
		// Properties.load reads 8,192 bytes at a time: this one fills the first read exactly and
		// ends without a line break.
		StringBuilder exact = new StringBuilder(text.substring(0, text.indexOf("key340=")));
		// The filler brings the total to exactly 8192: the prefix length, plus the five characters
		// of "last=", plus the x's.
		exact.append("last=").append("x".repeat(8192 - exact.length() - 5));
		// and a line longer than one read
		String longLine = "long=" + "x".repeat(9000) + "\n";

		for (CharSequence content : new CharSequence[] {text, exact, longLine})
		{
			Path file = Files.writeString(tmp.resolve("a.properties"), content);
			// Properties.equals compares every key and value, so a lost or changed byte in either
			// stream fails the case.
			assertEquals(load(new FileInputStream(file.toFile())), load(new PropertyInputStream(file.toFile())));
		}
	}

	@Test
	void multiByteTextComesBackWhole() throws Exception
	{
		// Six é are twelve UTF-8 bytes, and with the newline that makes thirteen, so the
		// eight-byte buffer needs more than one read.
		Path small = Files.writeString(tmp.resolve("small.txt"), "\u00e9".repeat(6) + "\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PropertyInputStream in = new PropertyInputStream(small.toString(), "UTF-8"))
		{
			byte[] b = new byte[8];
			for (int n; (n = in.read(b)) != -1;)
				out.write(b, 0, n);
		}
		assertArrayEquals(Files.readAllBytes(small), out.toByteArray());

		// readAllBytes asks next for what its buffer has left, here fewer bytes than the characters held back
		Path large = Files.writeString(tmp.resolve("large.txt"), "\u00e9\n" + "key=value1\n".repeat(1000));
		try (PropertyInputStream in = new PropertyInputStream(large.toString(), "UTF-8"))
		{
			assertArrayEquals(Files.readAllBytes(large), in.readAllBytes());
		}
	}

	@Test
	void aFileInANamedEncodingLoadsRight() throws Exception
	{
		// In ISO-8859-1 é is the single byte 0xE9, so the encoding name must reach the stream for
		// café to come back whole.
		Path file = Files.writeString(tmp.resolve("latin.properties"), "name=caf\u00e9\n", StandardCharsets.ISO_8859_1);

		assertEquals("caf\u00e9", load(new PropertyInputStream(file.toString(), "ISO-8859-1")).getProperty("name"));
	}
}
