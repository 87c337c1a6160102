/*
 * Drives the proxy tool's ClassTree and ClassInfo through JNBDispatcher.call, the way a tcp
 * request would, with the key/value context held in an ObjectStore. The jar-scan test compiles
 * small classes into two directories with the system compiler and packs a jar whose classes do not
 * agree with each other. It then runs main in a child JVM with that jar on the class path and
 * reads the class list the child prints. The other tests construct ClassTree or ClassInfo through
 * the dispatcher and call their methods by name, or build ClassInfo directly to compare the
 * methods it lists.
 */
package com.jalvivik.jnbproxy;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.IdUtil;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.convert.ObjectStore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy tool's questions, put to the dispatcher as the tcp server passes them on.
 */
class JnbProxyTest {
	/**
	 * keysAndValues alternates key and value, so ("className", "x", "args", a) puts two entries;
	 * an odd count runs past the array's end. IdUtil.toMethodId turns the operation name into the
	 * numeric method id that call expects.
	 */
	static Object call(String op, Object... keysAndValues) throws Exception {
		ObjectStore ctx = new ObjectStore();
		for (int i = 0; i < keysAndValues.length; i += 2)
			ctx.putValue((String)keysAndValues[i], keysAndValues[i + 1]);
		return JNBDispatcher.getInstance().call(((Integer)IdUtil.toMethodId(op)).intValue(), ctx, false, null);
	}

	/**
	 * obj must be the JNBObjID that an earlier construct returned; its id goes in as a Long under
	 * objID.
	 */
	static Object callOn(Object obj, String method, String[] signature, Object... args) throws Exception {
		return call("objectVirtualCall", "objID", Long.valueOf(((JNBObjID)obj).getObjID()), "methodName", method,
			"signature", signature, "args", args);
	}

	static Object construct(Class cls, String[] signature, Object... args) throws Exception {
		return call("construct", "className", cls.getName(), "signature", signature, "args", args);
	}

	/** Run in a JVM with the jar args[0] on its class path: prints what the scan of the jar lists. */
	public static void main(String[] args) throws Exception {
		// Builds a ClassTree from the jar path and TRUE, then prints each name that
		// printSupportingClasses returns on its own line.
		Object tree = construct(ClassTree.class, new String[] {"Ljava.lang.String;", "Z"}, args[0], Boolean.TRUE);
		System.out.print(String.join("\n", (String[])callOn(tree, "printSupportingClasses", new String[0])));
	}

	/**
	 * namesAndSources alternates a simple class name with its body. Each body is written to
	 * Name.java with "package p; " in front, so the class files land under dir/p. For example,
	 * compile(d, "A", src) runs javac with {"-d", d, d/A.java}, and a nonzero exit code fails the
	 * test.
	 */
	static void compile(Path dir, String... namesAndSources) throws Exception {
		Files.createDirectories(dir);
		String[] args = new String[2 + namesAndSources.length / 2];
		args[0] = "-d";
		args[1] = dir.toString();
		for (int i = 0; i < namesAndSources.length; i += 2) {
			Path source = Files.writeString(dir.resolve(namesAndSources[i] + ".java"), "package p; " + namesAndSources[i + 1]);
			args[2 + i / 2] = source.toString();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
	}

	@Test
	void jarScanListsClassesTheirNestedClassesAndFailedOnes(@TempDir Path dir) throws Exception {
		// p.Missing stays out of the jar, so p.Failing and its nested class fail to load. The jar's
		// p.B does not declare the p.B$N that an older p.B declared: an incompatible class change.
		compile(dir.resolve("1"), "A", "public class A { public static class N {} }", "B", "public class B { public static class N {} }",
			"Missing", "public class Missing {}", "Failing", "public class Failing extends Missing { public static class In {} }");
		// Compiles a second B that lacks the nested class N.
		compile(dir.resolve("2"), "B", "public class B {}");
		Path jar = dir.resolve("t.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// The first character picks directory 1 or 2 and the rest names the class. "2B" stores
			// the new B as p/B.class, while "1B$N" takes B$N from the old build. p.Missing is
			// never added.
			for (String entry : new String[] {"1A", "1A$N", "2B", "1B$N", "1Failing$In", "1Failing"}) {
				out.putNextEntry(new ZipEntry("p/" + entry.substring(1) + ".class"));
				out.write(Files.readAllBytes(dir.resolve(entry.substring(0, 1)).resolve("p").resolve(entry.substring(1) + ".class")));
			}
		}
		// The child's class path lists other.jar, then the jar, then this test's class path. Its
		// error output is merged into standard output, which is read as the name list.
		Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			"other.jar" + File.pathSeparator + jar + File.pathSeparator + System.getProperty("java.class.path"),
			JnbProxyTest.class.getName(), jar.toString()).redirectErrorStream(true).start();
		List<String> names = Arrays.asList(new String(java.getInputStream().readAllBytes()).split("\n"));
		// Failed classes come last; p.Failing$In, recorded first, goes when its outer class fails.
		assertEquals(List.of("p.A", "p.A$N", "p.B", "p.Failing"), names.subList(Math.max(0, names.size() - 4), names.size()),
			String.join("\n", names));
		// java.lang.Object heads the listing.
		assertEquals("java.lang.Object", names.get(0));
	}

	@Test
	void addClassWithSupportingAddsThePublicTypesAClassReaches() throws Exception {
		Object tree = construct(ClassTree.class, new String[0]);
		// addClass with TRUE adds Reaching together with the public types its public members and
		// interface reach. Hidden is reached only through a package-private field, so it must stay
		// out.
		callOn(tree, "addClass", new String[] {"Ljava.lang.String;", "Z"}, Reaching.class.getName(), Boolean.TRUE);
		List<String> names = Arrays.asList((String[])callOn(tree, "printSupportingClasses", new String[0]));
		assertTrue(names.containsAll(List.of(Reaching.class.getName(), "java.util.zip.Adler32", "java.util.zip.ZipEntry",
			"java.util.zip.ZipFile", "java.util.zip.DataFormatException", "java.util.zip.Checksum", "java.lang.Class")), names.toString());
		assertFalse(names.contains(Hidden.class.getName()));
	}

	/**
	 * Holds one of each member kind the dump reports: a field, a constructor, overloaded, varargs
	 * and static methods, and a nested enum.
	 */
	public static class Described {
		public int count;
		public Described(String name) {}
		public void put(int i) {}
		public void put(String s) throws java.io.IOException {}
		public String join(String... parts) { return null; }
		public static Described of() { return null; }
		public enum Color { RED }
	}

	@Test
	void classInfoDumpDescribesAClassAndAnUnknownClassComesBackAsAnException() throws Exception {
		Object info = construct(ClassInfo.class, new String[] {"Ljava.lang.String;"}, Described.class.getName());
		String rows = Arrays.stream((String[][])callOn(info, "classInfoDump", new String[0])).map(Arrays::toString)
			.collect(Collectors.joining("\n"));
		// The dump's leading rows, each printed with Arrays.toString, must match this text
		// exactly, from the class row through the field row.
		assertTrue(rows.startsWith("[" + Described.class.getName() + ", java.lang.Object, 1, 4, 1, false, true, "
			+ JnbProxyTest.class.getName() + ", false, true]\n[]\n[public, static]\n[" + Described.Color.class.getName()
			+ "]\n[field, count, int, public]\n[]\n"), rows);
		// Method rows: name, return type, isVarArgs, isStatic; then parameter and exception types.
		for (String method : new String[] {"put, void, false, false]\n[int]\n[]",
				"put, void, false, false]\n[java.lang.String]\n[java.io.IOException]",
				"join, java.lang.String, true, false]\n[[Ljava.lang.String;]\n[]",
				"of, " + Described.class.getName() + ", false, true]\n[]\n[]"})
			assertTrue(rows.contains("[method, " + method + "\n"), method);
		// The last element of the returned String[][] is null, which Arrays.toString prints as
		// "null".
		assertTrue(rows.endsWith("\n[constructor, false]\n[java.lang.String]\n[]\nnull"), rows);

		// An unknown class name makes the constructor fail. The dispatcher rethrows it as an
		// InvocationTargetException whose cause is the bridge's own ClassNotFoundException, not
		// java.lang's.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
			() -> construct(ClassInfo.class, new String[] {"Ljava.lang.String;"}, "p.NoSuchClass"));
		assertInstanceOf(com.jalvivik.jnbcore.ClassNotFoundException.class, e.getCause());
	}

	interface Named { String name(); }
	interface Titled extends Named { String title(); }
	/**
	 * Base is package-private and declares the final method twice, which Shape's listing must
	 * still include.
	 */
	static abstract class Base implements Named { public abstract int size(); public final int twice() { return 2; } }
	public static abstract class Shape extends Base implements Titled { public String name() { return ""; } }
	/**
	 * get overrides Supplier's get, which returns Object, with a String return type. The listing
	 * reports get only once, with Object as its return type.
	 */
	static class Covariant implements java.util.function.Supplier { public String get() { return ""; } }

	/**
	 * Builds ClassInfo directly and returns its methods as sorted "name:returnType" pairs joined
	 * by spaces.
	 */
	static String methods(Class cls) throws Exception {
		return Arrays.stream(new ClassInfo(cls.getName()).methods).map(m -> m.name + ":" + m.returnType).sorted()
			.collect(Collectors.joining(" "));
	}

	@Test
	void interfacesAndAbstractClassesListInheritedMethodsAndTheWiderReturnTypeWins() throws Exception {
		// Titled declares only title, but name inherited from Named is listed too.
		assertEquals("name:java.lang.String title:java.lang.String", methods(Titled.class));
		assertTrue(Arrays.asList(new ClassInfo(Titled.class.getName()).modifiers).contains("interface"));
		// The final method of a non-public superclass stays; the interface's name() is Shape's own.
		assertEquals("name:java.lang.String size:int title:java.lang.String twice:int", methods(Shape.class));
		assertEquals("get:java.lang.Object", methods(Covariant.class));
	}
}

/**
 * Reaches the zip types through its interface, its public field, and the parameter, return and
 * exception types of its public method. The package-private field hidden is the one link to
 * Hidden.
 */
abstract class Reaching implements java.util.zip.Checksum {
	public java.util.zip.Adler32 sum;
	Hidden hidden;
	public java.util.zip.ZipFile open(java.util.zip.ZipEntry[] entries) throws java.util.zip.DataFormatException { return null; }
}

/**
 * Reachable only through Reaching's non-public field.
 */
class Hidden {}
