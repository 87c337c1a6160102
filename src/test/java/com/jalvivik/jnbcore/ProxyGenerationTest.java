/*
 * Loads .NET types through TypeLoader, which generates Java proxy classes at run time from a
 * description fetched from the .NET side, and checks the members it generates. The job test runs
 * the generated Gadget, Square and IShape classes against local DotNetServer instances over tcp
 * and http. The other tests register recorder, a dynamic IDotNetSideProxy that answers description
 * requests from descriptions, logs every other call in calls and returns a fixed value per return
 * type. create stores a description, clears the log and instantiates the generated class, so call
 * and last can match each generated method against its expected log line. restore puts the
 * server-backed proxy back after each test, since several tests register recorder.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.DotNetServer;

/**
 * Job 7: the proxy class of a .NET type is generated at run time from the .NET side's
 * description. The job runs against the stand-in .NET side; the generators' rules against a
 * recording IDotNetSideProxy that describes made-up types.
 */
public class ProxyGenerationTest {
	private static DotNetServer server, http;
	private static IDotNetSideProxy standIn;

	/**
	 * Description rows keyed by .NET type name, filled by create and nestedTypesAndInterfaces and
	 * handed back when generated code asks ClassDescriber for a description.
	 */
	private static final Map descriptions = new HashMap();
	/**
	 * Each entry is the proxy method's name followed by Arrays.deepToString of its arguments, for
	 * example intStaticCall[T.Beans, S, [], []].
	 */
	private static final List calls = new ArrayList();
	/**
	 * Reply per return type, each some form of 7, so a call returns 7 in the Java type it asked
	 * for; void and any type not listed get null.
	 */
	private static final Map results = new HashMap();
	static {
		// Read as pairs: an even index holds the return type, the next index its reply.
		Object[] r = {int.class, 7, short.class, (short)7, long.class, 7L, float.class, 7f, double.class, 7.0,
			char.class, '7', byte.class, (byte)7, boolean.class, true, Object.class, "7"};
		for (int i = 0; i < r.length; i += 2)
			results.put(r[i], r[i + 1]);
	}
	private static final IDotNetSideProxy recorder = (IDotNetSideProxy)Proxy.newProxyInstance(
		ProxyGenerationTest.class.getClassLoader(), new Class[] {IDotNetSideProxy.class}, (p, m, a) -> {
			// Description requests are told apart by the static call on ClassDescriber; they are
			// answered from descriptions by the first element of the argument array and are not
			// logged.
			if (m.getName().equals("objectStaticCall") && a[0].equals("com.jalvivik.jnbproxy.ClassDescriber"))
				return descriptions.get(((Object[])a[3])[0]);
			calls.add(m.getName() + Arrays.deepToString(a));
			// Because && binds tighter than ||, this matches construct, and any other call whose
			// second argument is Self; both return id -5 of type T.Calls, which is why the logged
			// instance calls carry -5.
			if (m.getName().equals("construct") || a.length > 1 && "Self".equals(a[1]))
				return new JNBDotNetObjID(-5, "T.Calls");
			// Any other call gets the reply for the proxy method's declared return type.
			return results.get(m.getReturnType());
		});

	@BeforeAll
	static void start() throws Exception {
		server = new DotNetServer(0, false);
		http = new DotNetServer(0, true);
		new Thread(server).start();
		new Thread(http).start();
		TestSupport.configure("dotNetSide.serverType=tcp", "dotNetSide.host=localhost", "dotNetSide.port=" + server.getPort());
		Class.forName(DotNetObjectBase.class.getName());
		// Keeps the configured default proxy so restore can register it again after tests that
		// switch to recorder.
		standIn = DotNetSide.getProxy("default");
		DotNetSide.registerProxy(standIn);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		http.close();
	}

	@AfterEach
	void restore() {
		DotNetSide.registerProxy(standIn);
		// The made-up objects' id 5 is one the stand-in .NET side hands out too.
		DotNetObjectBase.objMap_remove(Thread.currentThread().getContextClassLoader(), 5L);
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void job(String protocol) throws Throwable {
		// Registered before the context loader is swapped, so the job's calls go over the protocol
		// under test.
		DotNetSide.registerProxy(new DotNetSideProxy(protocol, "localhost", (protocol.equals("tcp") ? server : http).getPort(), "/JNBDotNetDispatcher"));
		// a context class loader of its own, so that each protocol has the proxy classes generated anew
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {});
		try {
			job();
		} finally {
			// Restored in finally so later tests resolve types through the original loader even if
			// the job fails.
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	private void job() throws Throwable {
		Class gadget = TypeLoader.loadClass("CalmeVik.Gadget");
		// The nested .NET type is loaded under its Java name, with $ in place of the + the .NET
		// name uses.
		Class color = TypeLoader.loadClass("CalmeVik.Gadget$Color");
		Object g = gadget.getConstructor(String.class).newInstance("g1");
		// Next cycles the enum, Red to Green and Green back to Red; assertSame shows each reply
		// maps back to the very same Java constant.
		Object green = call(g, "Next", Enum.valueOf(color, "Red"));
		assertSame(Enum.valueOf(color, "Green"), green);
		assertSame(Enum.valueOf(color, "Red"), call(g, "Next", green));
		assertEquals(3, call(g, "Add", 1, 2));
		assertEquals(8, call(gadget, "Twice", 4));
		call(g, "set_Level", 7);
		assertEquals(7, call(g, "get_Level"));
		assertEquals("g1", call(g, "Get_Label"));
		call(g, "Set_Label", "g2");
		call(g, "add_Changed", "watcher");
		assertEquals("g2@7 watched", call(g, "Describe"));
		// Twin comes back as a new object of the same generated class, with level 0 rather than
		// the 7 set on g.
		Object twin = call(g, "Twin");
		assertSame(gadget, twin.getClass());
		assertEquals("g2@0", call(twin, "Describe"));
		// Limit is exposed as a public static Java field with value 10.
		assertEquals(10, gadget.getField("Limit").get(null));
		assertEquals("hello", call(gadget, "Get_Greeting"));
		assertThrows(DotNetClassNotFoundException.class, () -> call(gadget, "Find", "No.Such"));

		Class shape = TypeLoader.loadClass("CalmeVik.IShape");
		Class square = TypeLoader.loadClass("CalmeVik.Square");
		assertTrue(shape.isInterface());
		assertSame(gadget, square.getSuperclass());
		assertTrue(shape.isAssignableFrom(square));
		Object sq = square.getConstructor(double.class).newInstance(3.0);
		assertEquals(9.0, call(sq, "Area"));
		assertEquals("square@0", call(sq, "Describe"));
		// A type the .NET side cannot describe surfaces as Java's ClassNotFoundException.
		assertThrows(java.lang.ClassNotFoundException.class, () -> TypeLoader.loadClass("CalmeVik.Nothing"));
	}

	@Test
	void anEarlyAccessRuntimeCountsByItsNumber() throws Exception {
		// isJavaVersionAtLeast15 is private, so it is reached by reflection; a version such as
		// 21-ea, with no dot, must still count as at least 15.
		Method check = DotNetClassRegistry.class.getDeclaredMethod("isJavaVersionAtLeast15");
		check.setAccessible(true);
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "21-ea");
		try {
			assertEquals(true, check.invoke(null));
		} finally {
			// The real java.version is put back in finally, since the property is global to the
			// JVM.
			System.setProperty("java.version", version);
		}
	}

	@Test
	void typeNamedByAMember() throws Throwable {
		Object g = TypeLoader.loadClass("CalmeVik.Gadget").getConstructor(String.class).newInstance("g");
		// A type reached only as a member's return value is generated too, under its .NET name.
		Object badge = call(g, "Badge");
		assertEquals("CalmeVik.Badge", badge.getClass().getName());
		assertEquals("badge of g@0", call(badge, "Text"));
	}

	@Test
	void overloadsOfOneJavaSignature() throws Throwable {
		Class gadget = TypeLoader.loadClass("CalmeVik.Gadget");
		// Two overloads that share one Java signature get distinct names, Sum and Sum1; comparing
		// sets leaves open which name gets which overload while still requiring both results, 300
		// and 44.
		assertEquals(Set.of((short)300, (short)44), Set.of(call(gadget, "Sum", (short)200, (short)100), call(gadget, "Sum1", (short)200, (short)100)));
	}

	@Test
	void staticAndInstanceCallsOfEachType() throws Throwable {
		// The three arrays run in step: the .NET type, the value recorder returns for its Java
		// type, and the word that begins the proxy method's name. Byte maps to short and UInt32 to
		// long, SByte to byte, and String to object.
		String[] types = {"System.Int32", "System.Int16", "System.Int64", "System.Single", "System.Double", "System.Char",
			"System.SByte", "System.Boolean", "System.Void", "System.String", "System.Byte", "System.UInt32"};
		Object[] values = {7, (short)7, 7L, 7f, 7.0, '7', (byte)7, true, null, "7", (short)7, 7L};
		String[] words = {"int", "short", "long", "float", "double", "char", "byte", "boolean", "void", "object", "short", "long"};
		// A header row of name, null base and three flags, four further type rows, then the
		// members: a method is a declaration row, a parameter-type row and a modifier row, so P
		// takes an int, a string and a double array, and Self returns T.Calls.
		List rows = new ArrayList(Arrays.asList("T.Calls ~ false false false", "", "", "", "~",
			"method P System.Void", "System.Int32 System.String System.Double[]", "",
			"method Self T.Calls", "", "", "constructor", ""));
		for (int i = 0; i < types.length; i++)
			rows.addAll(Arrays.asList("method I" + i + " " + types[i], "", "", "method S" + i + " " + types[i], "", "static"));
		Object o = create("T.Calls", (String[])rows.toArray(new String[0]));
		// create cleared the log first, so its first entry is the constructor's construct call.
		assertEquals("construct[T.Calls, [], []]", calls.get(0));
		for (int i = 0; i < types.length; i++) {
			assertEquals(values[i], call(o, "I" + i));
			// Instance calls go out as <word>VirtualCall with the object id -5, static calls as
			// <word>StaticCall with the type name, both with empty signature and argument lists.
			assertEquals(words[i] + "VirtualCall[-5, I" + i + ", [], []]", last());
			assertEquals(values[i], call(o.getClass(), "S" + i));
			assertEquals(words[i] + "StaticCall[T.Calls, S" + i + ", [], []]", last());
		}
		call(o, "P", 1, "a", new double[] {2});
		// The parameter types from the description travel as the signature, beside the argument
		// values.
		assertEquals("voidVirtualCall[-5, P, [System.Int32, System.String, System.Double[]], [1, a, [2.0]]]", last());
		// Self's reply id -5 is wrapped in the generated T.Calls class again.
		assertSame(o.getClass(), call(o, "Self").getClass());
	}

	@Test
	void fieldsPropertiesAndEvents() throws Throwable {
		// A field row ends with a constant value or null and is followed by a modifier row; a
		// property row gives two flags, then an index-type row and a modifier row, and Q's false
		// second flag leaves it without a setter.
		Object o = create("T.Members", "T.Members ~ false false false", "", "", "", "~",
			"field F System.Int32 ~", "", "field G System.String ~", "static", "field R System.Int64 ~", "initonly",
			"field C System.Int32 3", "static literal", "field N System.String x", "static literal",
			"property P System.String true true", "", "", "property Q System.Int32 true false", "", "static",
			"property Item System.Int32 true true", "System.Int32", "",
			"method add_E System.Void", "System.Object", "event", "constructor", "");
		Class c = o.getClass();
		// C, a literal Int32 with value 3, needs no call; N, a literal String, is fetched while
		// the class initializes, before construct, which is why it is the first logged call and
		// reads as recorder's "7" rather than the described x.
		assertEquals(3, c.getField("C").get(null));
		assertEquals("7", c.getField("N").get(null));
		assertEquals("getObjectStaticField[T.Members, N, null, System.String]", calls.get(0));
		// Each row pairs a generated call with the log line it must produce: fields use Get_/Set_,
		// properties get_/set_, and Item's index goes in the trailing signature and argument
		// lists, as in [System.Int32], [2].
		String[][] expected = {
			{"Get_F", "getIntInstanceField[-5, F]"}, {"Set_F 9", "setIntInstanceField[-5, F, System.Int32, 9]"},
			{"Get_G", "getObjectStaticField[T.Members, G, [], System.String]"},
			{"Set_G s", "setObjectStaticField[T.Members, G, System.String, s, []]"},
			{"get_P", "getObjectInstanceProperty[-5, P, System.String, [], []]"},
			{"set_P s", "setObjectInstanceProperty[-5, P, System.String, s, [], []]"},
			{"get_Q", "getIntStaticProperty[T.Members, Q, [], []]"},
			{"get_Item 2", "getIntInstanceProperty[-5, Item, [System.Int32], [2]]"},
			{"set_Item 2 3", "setIntInstanceProperty[-5, Item, System.Int32, 3, [System.Int32], [2]]"},
			{"add_E s", "addInstanceEvent[-5, E, System.Object, s]"}};
		for (int i = 0; i < expected.length; i++) {
			String[] cells = expected[i][0].split(" ");
			Object[] args = new Object[cells.length - 1];
			for (int j = 1; j < cells.length; j++)
				args[j - 1] = cells[j].equals("s") ? cells[j] : (Object)Integer.valueOf(cells[j]);
			// Static accessors are invoked on the class, others on the instance.
			call(Modifier.isStatic(method(c, cells[0]).getModifiers()) ? c : o, cells[0], args);
			assertEquals(expected[i][1], last());
		}
		// R is initonly and Q's setter flag is false, so neither setter is generated.
		assertThrows(NoSuchMethodException.class, () -> method(c, "Set_R"));
		assertThrows(NoSuchMethodException.class, () -> method(c, "set_Q"));
	}

	@Test
	void byValueKinds() throws Throwable {
		String[] members = {"", "", "", "~", "field F System.Int32 ~", "", "method M System.Int32", "", "", "method V System.Void", "", "",
			"method S System.Int32", "", "static", "method add_E System.Void", "System.Object", "event", "constructor", ""};
		DotNetClassRegistry.setByValueCode("T.PubFields", ByValueMarkers.kindPubFields);
		DotNetClassRegistry.setByValueCode("T.Beans", ByValueMarkers.kindJavaBeans);
		Object pub = create("T.PubFields", concat("T.PubFields ~ false false false", members));
		call(pub, "Set_F", 4);
		assertEquals(4, call(pub, "Get_F"));
		assertEquals(0, call(pub, "M"));
		assertNull(call(pub, "V"));
		// With kindPubFields, Set_F and Get_F keep 4 in the Java object, and M and V return 0 and
		// null without a call; the log holds one entry, so none of these four calls reached
		// recorder.
		assertEquals(1, calls.size());
		Object beans = create("T.Beans", concat("T.Beans ~ false false false", members));
		for (String name : new String[] {"Get_F", "M", "add_E"})
			assertThrows(NotImplementedException.class, () -> call(beans, name, name.equals("add_E") ? new Object[] {"h"} : new Object[0]));
		assertEquals(7, call(beans.getClass(), "S"));
		assertEquals("intStaticCall[T.Beans, S, [], []]", last());
	}

	@Test
	void nestedTypesAndInterfaces() throws Throwable {
		DotNetSide.registerProxy(recorder);
		// The header's third row lists the nested types by .NET name; Color, whose last header
		// flag is true, gives its constants in the fifth row, and Face, whose first flag is true,
		// declares an abstract Area.
		descriptions.put("T.Outer", rows("T.Outer ~ false false false", "", "T.Outer+Color T.Outer+Face", "false true", "~"));
		descriptions.put("T.Outer+Color", rows("T.Outer+Color ~ false false true", "", "", "", "Red Green"));
		descriptions.put("T.Outer+Face", rows("T.Outer+Face ~ true false false", "", "", "", "~",
			"method Area System.Double", "", "abstract"));
		Class outer = TypeLoader.loadClass("T.Outer");
		Class color = TypeLoader.loadClass("T.Outer$Color");
		Class face = TypeLoader.loadClass("T.Outer$Face");
		assertSame(outer, color.getDeclaringClass());
		// Color becomes a static nested enum of Outer, with Red and Green in description order,
		// and Face becomes an interface.
		assertTrue(color.isEnum() && Modifier.isStatic(color.getModifiers()));
		assertEquals("[Red, Green]", Arrays.toString(color.getEnumConstants()));
		assertEquals("Green", Enum.valueOf(color, "Green").name());
		assertTrue(face.isInterface() && Modifier.isAbstract(face.getMethod("Area").getModifiers()));
		assertEquals(2, outer.getDeclaredClasses().length);
	}

	@Test
	void javaVersionWithoutDots() throws Exception {
		Method m = DotNetClassRegistry.class.getDeclaredMethod("isJavaVersionAtLeast15");
		m.setAccessible(true);
		String version = System.getProperty("java.version");
		try {
			// A dotless version such as 17 counts as at least 15, while 1.4.2 does not.
			System.setProperty("java.version", "17");
			assertEquals(true, m.invoke(null));
			System.setProperty("java.version", "1.4.2");
			assertEquals(false, m.invoke(null));
		} finally {
			System.setProperty("java.version", version);
		}
	}

	/** Describes a made-up type, then creates it through the recording proxy. */
	private static Object create(String name, String... lines) throws Throwable {
		DotNetSide.registerProxy(recorder);
		descriptions.put(name, rows(lines));
		// Cleared after the description is stored, so the log starts with the calls made while
		// loading and constructing.
		calls.clear();
		// Loading asks recorder for the description; the no-argument constructor then logs
		// construct.
		return TypeLoader.loadClass(name).getConstructor().newInstance();
	}

	/** One row per line, cells split at spaces; "~" is null. */
	private static String[][] rows(String... lines) {
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// For example "field F System.Int32 ~" becomes {field, F, System.Int32, null}, and ""
			// becomes an empty row.
			rows[i] = lines[i].equals("~") ? null : lines[i].isEmpty() ? new String[0] : lines[i].split(" ");
			for (int j = 0; rows[i] != null && j < rows[i].length; j++)
				rows[i][j] = rows[i][j].equals("~") ? null : rows[i][j];
		}
		return rows;
	}

	private static String[] concat(String head, String[] rest) {
		String[] all = new String[rest.length + 1];
		all[0] = head;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	private static String last() {
		// Throws IndexOutOfBoundsException when nothing has been logged.
		return (String)calls.get(calls.size() - 1);
	}

	/**
	 * Returns the first public method of that name whatever its parameters, and throws
	 * NoSuchMethodException so tests can assert a member is absent.
	 */
	private static Method method(Class c, String name) throws NoSuchMethodException {
		for (Method m : c.getMethods())
			if (m.getName().equals(name))
				return m;
		throw new NoSuchMethodException(name);
	}

	/** Calls a generated method, on an object or (a Class) static. */
	private static Object call(Object target, String name, Object... args) throws Throwable {
		Class c = target instanceof Class ? (Class)target : target.getClass();
		for (Method m : c.getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					// Unwrapping the cause lets tests assert the exception the generated code
					// threw rather than the reflection wrapper.
					throw e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}
}
