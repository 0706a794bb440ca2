/*
 * Runs Lua code on LuaJ from command-line flags or an interactive prompt that times each entry.
 * main builds one Globals through globals() and hands it to every flag in turn, so state left by
 * -e or -l stays visible to later flags and to the REPL. The REPL compiles each line, runs it,
 * reports elapsed seconds and prints every result through serializeTable. globals() extends
 * package.path, replaces os.clock and adds sleep.
 */
package com.landevo.luajProfiler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.fusesource.jansi.Ansi;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class App 
{

	/**
	 * Held as a double so dividing nanoTime by it yields fractional seconds.
	 */
	public static final double nanosPerSecond = TimeUnit.SECONDS.toNanos(1);

	public static void main( String[] args ) throws FileNotFoundException, IOException
	{
		Globals globals = globals();
		if(args.length == 0) {
			interactive(globals);
		}else {
			LinkedList<String> argsList = new LinkedList<String>();
			for (String s : args) {
				argsList.add(s);
			}
			// Flags are consumed left to right; -e and -l take the following argument, and
			// removeFirst throws if none is left.
			while(!argsList.isEmpty()) {
				String arg = argsList.removeFirst();
				switch(arg) {
				case "-e":
					String code = argsList.removeFirst();
					LuaValue loaded = globals.load(code, "CMD-Input", globals);
					loaded.invoke();
					break;
				case "-i":
					interactive(globals);
					break;
				case "-v":
					System.out.println("LuaJ 5.2");
					break;
				case "-l":
					String file = argsList.removeFirst();
					try(FileInputStream input = new FileInputStream(file)){
						loaded = globals.load(input, file, "t", globals);
						loaded.invoke();
					}
					break;
				// The first non-flag argument names the script, and every argument after it
				// becomes the script's varargs, so later flags are not parsed: "s.lua -e x" passes
				// "-e" and "x" to s.lua.
				default:
					file = arg;
					LuaTable prgmArgs = new LuaTable();
					for(int i = 1; !argsList.isEmpty(); i++) {
						prgmArgs.set(i, argsList.removeFirst());
					}
					try(FileInputStream input = new FileInputStream(file)){
						loaded = globals.load(input, file, "t", globals);
						loaded.invoke(prgmArgs.unpack());
					}
					break;
				}
			}

		}
	}

	private static void interactive(Globals globals) {
		Scanner s = new Scanner(System.in);
		System.out.println("type exit to end REPL");
		while(true) {
			System.out.print(globals.get("_PROMPT").or(LuaValue.valueOf("lua> ")));
			// The end of input ends the REPL as exit does.
			if(!s.hasNextLine())
				return;
			String line = s.nextLine();
			if(line.equals("exit"))
				return;

			
			//merge multiline
			while(line.endsWith("\\")) {
				if(!s.hasNextLine())
					return;
				// A trailing backslash joins the next line with the backslash dropped: "x = 1 +\"
				// then "2" becomes "x = 1 +2".
				line = line.substring(0, line.length()-1) + s.nextLine();
			}
			 
			LuaFunction loaded = null;
			
			try {
				// Compiling as an expression first lets "1+1" print 2; a statement such as "x=1"
				// fails with the prefix and falls back to plain loading.
				loaded = globals.load("return "+line, "REPL", globals).checkfunction();
			} catch (LuaError e) {
				try {
					loaded = globals.load(line).checkfunction();
				} catch (LuaError err) {
					System.err.println(err.getMessage());
				}
			}

			if(loaded!=null) {
				double now, then;
				Varargs results;
				try {
					// Only the call is timed, not compilation.
					now =  System.nanoTime() / nanosPerSecond;
					results = loaded.invoke();
					then = System.nanoTime() / nanosPerSecond;
				} catch (LuaError err) {
					System.err.println(err.getMessage());
					continue;
				}
				System.out.println(Ansi.ansi().fg(Ansi.Color.YELLOW).a("Took %.6f seconds".formatted(then - now)).reset());
				for(int i = 1; i<=results.narg();i++) {
					LuaValue v = results.arg(i);
					System.out.println(Ansi.ansi().bgRgb(128, 128, 128).a(serializeTable(v, new HashSet<LuaValue>())).reset());
				}
			}
		}
	}

	/**
	 * Strings are quoted with backslashes doubled, and tables are written as {k = v, ...}
	 * recursively. open holds only the tables on the current path and each is removed after
	 * writing, so a table shared by two keys is written both times.
	 */
	private static String serializeTable(LuaValue v, Set<LuaValue> open) {
		if(v.type() == LuaValue.TSTRING)
			return "\"" + v.toString().replace("\\", "\\\\") + "\"";
		// A table met again while it is being written (_G holds itself) is not entered again.
		if(v.type() != LuaValue.TTABLE || !open.add(v))
			return v.toString();
		StringJoiner out = new StringJoiner(", ", "{", "}");
		for(Varargs e = v.next(LuaValue.NIL); !e.arg1().isnil(); e = v.next(e.arg1())) {
			out.add(serializeTable(e.arg1(), open) + " = " + serializeTable(e.arg(2), open));
		}
		open.remove(v);
		return out.toString();
	}

	public static Globals globals() {
		Globals globals = JsePlatform.debugGlobals();
		String PATH = globals.get("package").get("path").tojstring(); 
		// LUA_PATH is appended, so the default entries are searched first.
		PATH = System.getenv("LUA_PATH")==null? PATH : PATH + ";" + System.getenv("LUA_PATH");
		globals.get("package").set("path", PATH);
		globals.get("os").set("clock", new ZeroArgFunction() {
			@Override
			public LuaValue call(){
				// Reports wall-clock time rather than CPU time; only differences between calls are
				// meaningful.
				return LuaValue.valueOf( System.nanoTime() / nanosPerSecond );
			}
		});
		globals.set("sleep", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				try {
					// Seconds become truncated milliseconds (0.0015 gives 1 ms); a non-number
					// raises a LuaError.
					Thread.sleep((long) (arg.checkdouble() * 1000.0));
				} catch (InterruptedException e) {
				}
				return NIL;
			}
		});
		return globals;
	}

}
