/*
 * Tests the script runner end to end: each test writes an XML job naming a script and its
 * parameters, launches Icy headless with the runner as the plugin to execute, and checks what it
 * printed.
 */
package plugins.volker.commandlinescriptrunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import icy.main.Icy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

public class CommandLineScriptRunnerTest {

	/**
	 * JUnit creates a new instance per test, so each test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@After
	public void deleteJob() {
		// Runs after every test, even a failing one, so no job file is left behind.
		new File(CommandLineScriptRunner.fileName).delete();
	}

	private String runJob(String path, String parameters) throws Exception {
		Files.writeString(Path.of(CommandLineScriptRunner.fileName), "<job type=\"test\" title=\"a job\"><path>" + path
				+ "</path>" + parameters + "</job>");
		PrintStream out = System.out, err = System.err, capture = new PrintStream(output, true);
		// Both streams feed one buffer, so messages and errors appear in printed order.
		System.setOut(capture);
		System.setErr(capture);
		try {
			Icy.main(new String[] { "-hl", "-x", CommandLineScriptRunner.class.getName() });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return output.toString();
	}

	@Test
	public void runsTheScriptWithTheJobsParameters() throws Exception {
		String result = runJob("example/hypotenuse.js",
				"<parameter name=\"width\">6</parameter><parameter name=\"height\">8</parameter>");
		// \R accepts any line break; 6 and 8 give sqrt(36 + 64) = 10.
		assertTrue(result, result.matches("(?s)executing test: a job\\R+hypotenuse: 10\\R+FINISHED test: a job\\R+"));
	}

	@Test
	public void reportsTheLineOfASyntaxError() throws Exception {
		Path script = Files.createTempFile("broken", ".js");
		Files.writeString(script, "var x = ;\n");
		String result = runJob(script.toString(), "");
		Files.delete(script);
		assertTrue(result, result.contains("Line : "));
		assertFalse(result, result.contains("FINISHED"));
	}

}
