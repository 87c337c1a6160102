/*
 * Collects fields with their Java and .NET names in insertion order and hands the whole list to a
 * new StaticInitGenerator in emitFields.
 */
package com.jalvivik.jnbcore;

import java.util.ArrayList;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

public class FieldRegistry {
	public static class FieldEntry {
		public FieldGen field;
		public String javaName;
		public String dotNetName;
		public FieldEntry(FieldGen field, String javaName, String dotNetName) {
			this.field = field;
			this.javaName = javaName;
			this.dotNetName = dotNetName;
		}
	}
	private ArrayList entries = new ArrayList();
	public void addField(FieldGen field, String javaName, String netName) {
		entries.add(new FieldEntry(field, javaName, netName));
	}
	public void emitFields(ClassGen cg, ConstantPoolGen cpg, InstructionFactory factory) {
		// The generator instance is discarded, so all its output must come from its constructor.
		new StaticInitGenerator(cg, cpg, factory, entries);
	}
}
