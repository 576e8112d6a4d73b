/*
 * Serialises the collected descriptors as StAX events under a cdtProjects root, one cdtProject
 * element per descriptor in the order they were added. Callers add() descriptors and then call
 * write(). The closed flag turns every later write() into a no-op, even after a failure. Each
 * descriptor becomes name and language attributes, a target element with a makeCommand child, and
 * then each common property as either a value attribute or a list of item elements. This is the
 * layout ProjectDescriptorReader parses. close() closes the output stream separately from write().
 */
package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.api.IProjectDescriptor.EProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

/**
 * <p>
 *Writes set of <i>XML descriptors</i>
 *Open an {@link OutputStream} and invoke {@link #add(IProjectDescriptor)} for each project descriptor.<br>
 *Then invoke {@link #write()}<br>
 *This class implements {@link AutoCloseable} which auto-closes the {@link OutputStream}
 *</p>
 */
public class ProjectDescriptorWriter implements AutoCloseable, IProjectDescriptorXML {
	final OutputStream out;
	final List<IProjectDescriptor> descriptors = new ArrayList<>();
	
	/**
	 * These are created in write() and used by the helper methods, so the helpers work only inside
	 * a write() call.
	 */
	XMLOutputFactory xmlFactory;
	XMLEventFactory xml;
    XMLEventWriter xmlWriter;

	public ProjectDescriptorWriter( OutputStream out ) throws IOException
	{
		this.out = out;
	}
	public ProjectDescriptorWriter( Path path ) throws IOException {
		this(Files.newOutputStream(path));
	}
	
    
	public ProjectDescriptorWriter add( IProjectDescriptor descriptor ) {
		descriptors.add(descriptor);
		return this;
	}
	
	/**
	 * It is set in the finally block, so a failed write also prevents any retry.
	 */
	final AtomicBoolean closed = new AtomicBoolean(false);
	public void write() throws IOException {
		if( closed.get() )
			return;
		try {
			xmlFactory = XMLOutputFactory.newFactory();
			// The encoding passed here matches the one declared in the start-document event.
			xmlWriter = xmlFactory.createXMLEventWriter(out, "utf-8");
			xml = XMLEventFactory.newFactory();
			
			xmlWriter.add(xml.createStartDocument("utf-8"));
			// NL adds a line separator as a text event, which puts each element on its own line
			// with no indentation.
			NL();
			xmlWriter.add(xml.createStartElement(new QName("cdtProjects"), null, null));
			NL();
			for( IProjectDescriptor descr : descriptors ) {
				write(descr);
				NL();
			}
			xmlWriter.add(xml.createEndElement(new QName("cdtProjects"), null));
			xmlWriter.add(xml.createEndDocument());
			xmlWriter.flush();
			xmlWriter.close();
		} catch( Exception ex ) {
			throw new IOException(ex);
		} finally {
			closed.set(true);
		}
	}

	void write( IProjectDescriptor descriptor ) throws XMLStreamException {
	    // Attrs skips null values, so a missing name or language leaves the attribute out instead
	    // of writing "null".
	    final StartElement root = xml.createStartElement(make(EProperties.cdtProject), 
		    new Attrs().add("name",     descriptor.getCDTProjectName())
			           .add("language", descriptor.getSourceExtension())
			           .build()
		    , null);
	    xmlWriter.add(root);
	    NL();
	    writeTargetConfiguration(descriptor);
	    NL();
	    writeCommonProperties(descriptor);
	    xmlWriter.add(xml.createEndElement(make(EProperties.cdtProject), null));
	}
	
	void NL() throws XMLStreamException {
		xmlWriter.add(xml.createCharacters(System.lineSeparator()));
	}
	
	void writeTargetConfiguration( IProjectDescriptor descriptor ) throws XMLStreamException {
	    final StartElement root = xml.createStartElement(new QName("target"), 
		    new Attrs().add("name", descriptor.getTargetName())
		    .build()
		    , null);
	    xmlWriter.add(root);
	    NL();
	    // makeCommand
	    final StartElement make = xml.createStartElement(make(EProperties.makeCommand), new Attrs()
	    	.add      ("command", descriptor.getMakeCommand())
	    	.add(descriptor, EProperties.makeFlags)
	    	.build(),
	    	null);
	    xmlWriter.add(make);
	    NL();
	    xmlWriter.add(xml.createEndElement(make(EProperties.makeCommand), null));
	    NL();
	    xmlWriter.add(xml.createEndElement(new QName("target"), null));
	}

	void writeCommonProperties( IProjectDescriptor descriptor ) throws XMLStreamException {
		// Properties are written in enum declaration order, limited to those for which
		// isCommonProperty holds. Properties with a null value are skipped entirely.
		for( EProperties prop : EProperties.values() ) {
			if( isCommonProperty(prop) ) {
				Object v = descriptor.get(prop);
				if( v != null ) {
					if( ! prop.single ) {
						@SuppressWarnings("unchecked")
						Collection<?> coll = (Collection<Object>)v;
						xmlWriter.add(xml.createStartElement(make(prop), null, null));
						NL();
						for( Object item : coll ) {
						    xmlWriter.add(xml.createStartElement(new QName("item"), new Attrs()
						    	.add("value", item).build(), null));
						    NL();
						    xmlWriter.add(xml.createEndElement(new QName("item"), null));
							NL();
						}
						xmlWriter.add(xml.createEndElement(make(prop), null));
					} else {
						// A single value becomes a value attribute; for example, Boolean true is
						// written as value="true", which the reader turns back into true with
						// Boolean.parseBoolean.
						xmlWriter.add(xml.createStartElement(make(prop), new Attrs().add("value", v).build(), null));
						NL();
						xmlWriter.add(xml.createEndElement(make(prop), null));
					}
					NL();
				}
			}
		}
	}
	
	QName make( EProperties prop ) {
		return new QName(prop.name());
	}
	
	/**
	 * Collects attributes for createStartElement, which takes an iterator; build() supplies that
	 * iterator.
	 */
	class Attrs extends ArrayList<Attribute> {
		private static final long serialVersionUID = 7680193506082053976L;

		Attrs add( String prop, Object value ) {
			if( value != null ) {
				add(xml.createAttribute(new QName(prop), String.valueOf(value)));
			}
			return this;
		}
		
		Attrs add( IProjectDescriptor descr, EProperties prop ) {
			// Only single-valued properties can be written as one attribute.
			if( ! prop.single )
				throw new IllegalArgumentException("Expected single value: " + prop);
			Object v = descr.get(prop);
			if( v != null )
				add(xml.createAttribute(make(prop), String.valueOf(v)));
			return this;
		}
		
		Iterator<Attribute> build() {
			return super.iterator();
		}
	}
	
	@Override
	public void close() throws IOException {
		// This is separate from write(), so try-with-resources closes the stream whether or not
		// write() succeeded.
		if( out != null )
			out.close();
	}
}
