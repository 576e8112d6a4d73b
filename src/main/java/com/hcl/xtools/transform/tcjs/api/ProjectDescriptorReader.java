/*
 * Parses an XML stream of project descriptors with a SAX handler into a list of IProjectDescriptor
 * objects. load() parses on its first call and caches the list, and every call returns an
 * unmodifiable view of it. The inner Parser keeps a stack of Context entries. A cdtProject start
 * element pushes a new descriptor, nested elements set single values or open a collection on the
 * top context, and item elements fill that collection. The cdtProject end element then moves the
 * descriptor into the result. close() closes the stream given to the constructor.
 */
package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.api.IProjectDescriptor.EProperties;
import com.hcl.xtools.transform.tcjs.impl.ProjectDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 *API for reading <i>XML descriptor</i>, which describe set of projects.<br>
 *Open an {@link InputStream} and invoke {@link #load()}.<br>
 *This class implements {@link AutoCloseable} which auto-closes the {@link InputStream}
 *</p>
 */
public class ProjectDescriptorReader implements AutoCloseable, IProjectDescriptorXML {
	final InputStream in;
	/**
	 * Stays null until the first load(); Parser.endElement appends finished descriptors to it
	 * during parsing.
	 */
	List<IProjectDescriptor> result;
	
	public ProjectDescriptorReader( InputStream in ) throws IOException
	{
		this.in = in;
	}
	public ProjectDescriptorReader( Path path ) throws IOException {
		this(Files.newInputStream(path));
	}

	public List<IProjectDescriptor> load() throws IOException {
		// result must be allocated before parse() because endElement adds to it. A second call
		// skips parsing, since the stream has already been read to its end.
		if( result == null ) {
			result = new ArrayList<>();
			parse();
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * One entry per open cdtProject element. property and collection hold the multi-valued
	 * property whose item elements are currently being collected.
	 */
	static class Context { 
		IProjectDescriptor descriptor;
		EProperties        property;
		Collection<Object> collection;
	}
	
	@SuppressWarnings("unused")
	class Parser extends DefaultHandler {
		final Deque<Context> stack = new ArrayDeque<>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Namespace awareness is off in parse(), so SAX may report an empty localName; the
			// qualified name is used in that case.
			if( localName == null || localName.length() == 0 )
				localName = qName;
			// prop is null for names that match no EProperties constant, such as target or item,
			// which are handled by the name-based branches.
			EProperties prop = prop(localName);
			if( EProperties.cdtProject.name().equals(localName) ) {
				Context context = new Context();
				context.descriptor = new ProjectDescriptor();
				// A missing attribute makes value() return null, which is stored as is.
				context.descriptor.set(EProperties.cdtProject, value(attributes, "name"));
				context.descriptor.set(EProperties.sourceExtension, value(attributes, "language"));
				stack.push(context);
			}
			else
			if( "target".equals(localName) ) {
				set(EProperties.targetName, value(attributes, "name"));
			}
			else
			if( prop == EProperties.isManaged ) {
				set(EProperties.isManaged, value(attributes, "value"));
			}
			else
			if( prop == EProperties.isExecutable ) {
				set(EProperties.isExecutable, value(attributes, "value"));
			}
			else
			if( prop == EProperties.makeCommand ) {
				set(prop, value(attributes, "command"));
				set(EProperties.makeFlags, value(attributes, EProperties.makeFlags.name()));
			}
			else
			if( prop == EProperties.compileCommandWithArgs ) {
				set(EProperties.compileCommandWithArgs, value(attributes, "value"));
			}
			else
			if( prop == EProperties.location ) {
				set(EProperties.location, value(attributes, "value"));
			}
			else
			if( prop != null && ! prop.single ){
				// A multi-valued property element opens a fresh collection on the top context. A
				// LinkedHashSet for unique properties drops duplicate items but keeps document
				// order.
				stack.peek().property = prop;
				stack.peek().collection = (prop.unique ? new LinkedHashSet<>() : new ArrayList<>());
			} 
			else if( "item".equals(localName) ) {
				// Each item's value attribute goes into the collection opened by the enclosing
				// property element.
				add(value(attributes, "value"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if( localName == null || localName.length() == 0 )
				localName = qName;
			EProperties prop = prop(localName);
			if( EProperties.cdtProject.name().equals(localName) ) {
				if( ! stack.isEmpty() ) {
					// Descriptors enter result in the order their cdtProject elements close.
					result.add(stack.peek().descriptor);
					stack.pop();
				}
			} else 
			if( prop != null && ! prop.single ) {
				// The collection that the items filled is stored on the descriptor under the
				// property recorded at its start element.
				Context context = stack.peek();
				context.descriptor.set(context.property, context.collection);
			}
		}

		void add( String value ) {
			Context context = stack.peek();
			// Items are converted by the property's itemType: String values are kept and Path
			// values go through Paths.get. Items of any other type are ignored.
			if( context.property.itemType == String.class ) {
				context.collection.add(value);
			} else if( context.property.itemType == Path.class ) {
				context.collection.add(Paths.get(value));
			}
		}
		
		void set( EProperties prop, String value ) {
			// Values that appear outside any cdtProject are dropped. Boolean.parseBoolean yields
			// true only for "true" in any case; null or any other text becomes false.
			if( ! stack.isEmpty() ) {
				Object raw = null;
				if( prop.type == String.class ) {
					raw = value;
				} else if( prop.type == Boolean.class ) {
					raw = Boolean.parseBoolean(value);
				} else if( prop.type == Path.class ) {
					raw = Paths.get(value);
				} else
					throw new IllegalArgumentException("Unexpected property type: " + prop.type);

				stack.peek().descriptor.set(prop, raw);
			}
		}
		
		/**
		 * Linear scan by exact constant name. Unlike valueOf, it returns null for unknown names
		 * instead of throwing.
		 */
		EProperties prop(String localName) {
			for( EProperties prop : EProperties.values() )
				if( prop.name().equals(localName) )
					return prop;
			return null;
		}
		
		/**
		 * Matches on the local name, falling back to the qualified name, and returns null when the
		 * attribute is absent.
		 */
		String value( Attributes attributes, String attr ) {
			for( int i = 0; i < attributes.getLength(); ++i ) {
				String name = attributes.getLocalName(i);
				if( name == null || name.length() == 0 )
					name = attributes.getQName(i);
				if( attr.equals(name) )
					return attributes.getValue(i);
			}
			return null;
		}
	}
	
	void parse() throws IOException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Without namespaces, element names are matched exactly as written, including any
			// prefix.
			spf.setNamespaceAware(false);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(in, new Parser());
		} catch( Exception ex ) {
			// Parser setup errors and SAX errors are wrapped, so load() reports only IOException.
			throw new IOException(ex);
		}
	}

	@Override
	public void close() throws Exception {
		if( in != null ) {
			in.close();
		}
	}
}
