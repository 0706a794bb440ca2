/*
 * Runs App.main end to end through run, which feeds a string as standard input, captures output
 * and error together, restores output and error afterwards and strips ANSI colour codes. The
 * script helper writes Lua source to a temporary file so that tests can pass its path as an
 * argument. The tests cover the REPL, options running in order, script arguments, sleep timing,
 * and module lookup through LUA_PATH, which runs in a child JVM so its environment can be set.
 */
package com.landevo.luajProfiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest
{

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String run(String input, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out, stderr = System.err;
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(out, true));
		// At this point System.out is already the capturing stream, so error text lands in the
		// same string, in order with normal output.
		System.setErr(System.out);
		try {
			App.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// Drops the colour codes.
		return out.toString().replaceAll("\u001B\\[[;\\d]*m", "");
	}

	private String script(String code) throws Exception {
		File file = dir.newFile();
		Files.writeString(file.toPath(), code);
		return file.getPath();
	}

	@Test
	public void replTimesAndPrintsEachCall() throws Exception {
		// A trailing backslash joins lines, so "1 +" and "3" print 4. Assigning _PROMPT changes
		// the prompt. A bare "1 +" is reported as an error rather than continued. Input after exit
		// is never run.
		String out = run("1+2\nx = 5\nx * 2\n\"a\\\\b\"\n1 +\\\n 3\n_PROMPT = '> '\n1 +\n'on'\nexit\n'never'\n", "-i");
		assertTrue(out, out.matches("type exit to end REPL\nlua> Took .* seconds\n3\nlua> Took .*\nlua> Took .*\n10\nlua> Took .*\n\"a\\\\\\\\b\"\nlua> Took .*\n4\nlua> Took .*\n> \\[string \"1 \\+\"\\]:1: .*\n> Took .*\n\"on\"\n> "));
	}

	@Test
	public void replWritesTablesWithTheirContents() throws Exception {
		String out = run("{10, 20, k = 'v', t = {'x'}}\n_G\n6 * 7\nexit\n");
		assertTrue(out, out.contains("\n{1 = 10, 2 = 20, \"k\" = \"v\", \"t\" = {1 = \"x\"}}\n"));
		assertTrue(out, out.matches("(?s).*\"_G\" = table: .*\n42\nlua> "));
	}

	@Test
	public void optionsRunInOrder() throws Exception {
		String out = run("", "-e", "x = 'e'", "-v", "-l", script("print(x .. 'l')"), "-e", "print(x)");
		assertEquals("LuaJ 5.2\nel\ne\n", out);
	}

	@Test
	public void scriptGetsTheArgumentsAfterIt() throws Exception {
		String out = run("", "-e", "x = 1", script("print(x, select('#', ...), ...)"), "a", "-e");
		assertEquals("1\t2\ta\t-e\n", out);
	}

	@Test
	public void sleepShowsOnTheWallClock() throws Exception {
		String out = run("", "-e", "local t = os.clock() sleep(0.3) print(os.clock() - t)");
		double slept = Double.parseDouble(out.trim());
		// The elapsed os.clock time must be at least the 0.3 seconds slept and under 0.6.
		assertTrue(out, slept >= 0.3 && slept < 0.6);
	}

	@Test
	public void requireSearchesLuaPath() throws Exception {
		Files.writeString(dir.newFolder("lib").toPath().resolve("mod.lua"), "return {v = 'found'}");
		// The child JVM reuses this classpath and merges its error stream into output, so a failed
		// require shows up in the assertion message.
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				App.class.getName(), "-e", "print(require('mod').v)").redirectErrorStream(true);
		child.environment().put("LUA_PATH", dir.getRoot() + "/lib/?.lua");
		Process p = child.start();
		assertEquals("found\n", new String(p.getInputStream().readAllBytes()));
	}

}
