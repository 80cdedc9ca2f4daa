/*
 * Tests the DCEL command-line entry point in a separate JVM and the script-to-Java bridge in the
 * same process. run starts CLI with the test's own classes and returns the exit code, standard
 * output and standard error. eval loads a source string into a new DCELProgram with a String
 * helper and an obj global and returns what the program returns.
 */
package dcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLITest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static String[] run(String... args) throws Exception {
      // The classpath is the directory or jar that CLI was loaded from, so the child process runs
      // the same compiled classes.
      String classes = new File(CLI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      String[] cmd = new String[args.length + 4];
      cmd[0] = java;
      cmd[1] = "-cp";
      cmd[2] = classes;
      cmd[3] = CLI.class.getName();
      System.arraycopy(args, 0, cmd, 4, args.length);
      Process p = new ProcessBuilder(cmd).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      // Index 0 is the exit code as text, 1 is standard output and 2 is standard error; waitFor is
      // called after both streams have been read to their end.
      return new String[] { String.valueOf(p.waitFor()), out, err };
   }

   @Test
   public void runsScriptWithArguments() throws Exception {
      String script = new File(CLITest.class.getResource("sum.dcel").toURI()).getPath();
      String[] r = run(script, "Anna", "Bea", "Cecilia");
      // Standard error serves as the assertion message, so a failing run shows what the script
      // printed there.
      assertEquals(r[2], "0", r[0]);
      assertEquals("hello Anna\nhello Bea\nhello Cecilia\nsum of squares 1..3 = 14\n", r[1]);
   }

   @Test
   public void scriptErrorExitsNonZero() throws Exception {
      File bad = tmp.newFile("bad.dcel");
      Files.writeString(bad.toPath(), "x: 1\ny: x + undefinedName\n");
      String[] r = run(bad.getPath());
      assertEquals("1", r[0]);
      // Errors are reported as path, line number, name and message, and the undefined name is on
      // the second line of the script.
      assertTrue(r[2], r[2].startsWith(bad.getPath() + ":2: undefinedName: no such variable"));
   }

   /**
    * greet counts its calls and getTotal returns ten times the count, which scripts read as
    * obj.total.
    */
   public static class Counter {
      public int count = 0;
      public String greet(String name) { count++; return "hello " + name; }
      public int getTotal() { return count * 10; }
   }

   private static Object eval(Object obj, String source) throws Exception {
      DCELProgram prog = new DCELProgram();
      prog.defineValue("String", DCELString.makeString(""));
      prog.defineValue("obj", obj);
      prog.load("test", new StringReader(source));
      return prog.execute();
   }

   @Test
   public void scriptsCallJavaMethodsAndGetters() throws Exception {
      Counter c = new Counter();
      assertEquals("hello Anna", eval(c, "return: obj.greet[\"Anna\"]"));
      // Counter c is shared across evals: the first greet makes count 1 and this one makes it 2,
      // so total is 2 * 10 = 20.
      assertEquals(20, eval(c, "void: obj.greet[String.MakeString[\"Bea\"]]  return: obj.total"));
      assertEquals(2, c.count);
      try {
         eval(c, "return: obj.greet[]");
         throw new AssertionError("arity not checked");
      } catch (InvalidProgramException ex) {
         assertTrue(ex.getMessage(), ex.getMessage().contains("wrong number of parameters"));
      }
   }

   @Test
   public void formatEscapesAndThisAssignmentsRun() throws Exception {
      // "%%" yields a literal percent sign, so the format with 5 and 6 gives "5% of 6".
      assertEquals("5% of 6", DCELString.toJavaString(eval(null, "return: String.Format[\"%d%% of %d\" 5 6]")));
      assertEquals(5, eval(null, "o: object a: 1 Set: func {v} this.a: v; ;  void: o.Set[5]  return: o.a"));
   }

   @Test
   public void voidIsUnequalAndClonesKeepArityChecks() throws Exception {
      // F returns void, which compares unequal to 1 and even to another void.
      assertEquals(true, eval(null, "F: func {} void: 0;  return: F[] != 1"));
      assertEquals(true, eval(null, "F: func {} void: 0;  return: F[] != F[]"));
      try {
         // The clone of a string keeps the arity check of its Equals method, so calling Equals
         // with no argument must fail.
         eval(null, "s: String.MakeString[\"abc\"]  c: clone s  return: c.Equals[]");
         throw new AssertionError("arity not checked");
      } catch (InvalidProgramException ex) {
         assertTrue(ex.getMessage(), ex.getMessage().contains("wrong number of parameters"));
      }
   }
}
