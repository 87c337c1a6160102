/*
 * Prints a DOM tree to a PrintStream as indented text, one line per node. print starts at the
 * document. printNode writes the indentation and a label for the node type, and printNodeDetails
 * adds the name, namespace, prefix, local name and value. printNode then recurses into each child
 * one level deeper. The attributes of an element and the entities of a document type are printed
 * two levels deeper before the children. depth is instance state that each recursion raises and
 * then restores.
 */
package com.jalvivik.jnbcore.serialization.soap;

import com.jalvivik.jnbcore.CoreLogWriterFallback;

import java.io.PrintStream;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
* Used to walk a given <code>Document</code> and print the appropriate information regarding the contained
* node(s).
*/
public final class SoapPrinter
{
	static final String ENCODING = "UTF-8";
	private PrintStream out;
	private int depth = 0;
	/**
	 * Each depth level prints this two-space string once, so depth 3 gives six spaces.
	 */
	private final String INDENT = "  ";

	/**
	* Constructs a <code>SoapPrinter</code> and sets the <code>CoreLogWriterFallback.logOutOrConsole</code>
	* as the <code>PrintStream</code> object to print to.
	* @see <code>CoreLogWriterFallback</code>
	*/
	public SoapPrinter()
	{
		// The stream is read from CoreLogWriterFallback once, when the printer is constructed.
		this.out = CoreLogWriterFallback.logOutOrConsole;
	}

	public SoapPrinter(PrintStream out)
	{
		this.out = out;
	}

	private void printNodeDetails(Node n)
	{
		out.print(" nodeName=\"" + n.getNodeName() + "\"");
		String val;
		val = n.getNamespaceURI();
		if (val != null) out.print(" uri=\"" + val + "\"");
		val = n.getPrefix();
		if (val != null) out.print(" pre=\"" + val + "\"");
		val = n.getLocalName();
		if (val != null) out.print(" local=\"" + val + "\"");
		val = n.getNodeValue();
		if (val != null)
		{
			out.print(" nodeValue=");
			// Whitespace-only values, such as the text between tags, print as [WS] so they do not
			// leave blank-looking output.
			if (val.trim().equals(""))
			{
				out.print("[WS]"); // only whitespace
			}
			else
			{
				out.print("\"" + n.getNodeValue() + "\"");
			}
		}
		out.println();
	}
	
	private void indent()
	{
		for (int i=0; i<depth; i++) out.print(INDENT);
	}

	private void printNode(Node n)
	{
		Node child;
		short type;
		indent();
		type = n.getNodeType();
		switch (type)
		{
			case Node.ATTRIBUTE_NODE:
				out.print("ATTR:");
				printNodeDetails(n);
				break;
			case Node.CDATA_SECTION_NODE:
				out.print("CDATA:");
				printNodeDetails(n);
				break;
			case Node.COMMENT_NODE:
				out.print("COMM:");
				printNodeDetails(n);
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
				out.print("DOC_FRAG:");
				printNodeDetails(n);
				break;
			case Node.DOCUMENT_NODE:
				out.print("DOC:");
				printNodeDetails(n);
				break;
			case Node.DOCUMENT_TYPE_NODE:
				out.print("DOC_TYPE:");
				printNodeDetails(n);
				NamedNodeMap entities = ((DocumentType)n).getEntities();
				int length = entities.getLength();
				// Entities are indented two levels, one more than ordinary children, so they stand
				// apart from the child nodes.
				depth += 2;
				for (int i=0; i<length; i++)
				{
					printNode((Entity)entities.item(i));
				}
				depth -= 2;
				break;
			case Node.ELEMENT_NODE:
				out.print("ELEM:");
				printNodeDetails(n);
				NamedNodeMap map = n.getAttributes();
				// For an element at depth 1, its attributes print at depth 3 and its children at
				// depth 2.
				depth += 2;
				for (int i=0; i<map.getLength(); i++)
				{
					printNode(map.item(i));
				}
				depth -= 2;
				break;
			case Node.ENTITY_NODE:
				out.print("ENT:");
				printNodeDetails(n);
				break;
			case Node.ENTITY_REFERENCE_NODE:
				out.print("ENT_REF:");
				printNodeDetails(n);
				break;
			case Node.NOTATION_NODE:
				out.print("NOTATION:");
				printNodeDetails(n);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				out.print("PROC_INST:");
				printNodeDetails(n);
				break;
			case Node.TEXT_NODE:
				out.print("TEXT:");
				printNodeDetails(n);
				break;
			default:
				// The numeric node type is printed so that unexpected nodes can be identified.
				out.print("UNSUPPORTED NODE: " + type);
				printNodeDetails(n);
				break;
		}

		// The decrement after the loop restores depth, so siblings line up at the same
		// indentation.
		depth++;
		child = n.getFirstChild();
		while (child != null)
		{
			printNode(child);
			child = child.getNextSibling();
		}
		depth--;
	}

	/**
	* Prints details for the data contained in the given <code>Document</code> using the private
	* <code>PrintStream</code>.
	* @param doc The <code>Document</code> to print.
	*/
	public void print(Document doc)
	{
		printNode(doc);
	}

}
