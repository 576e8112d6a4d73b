/*
 * Checks the message texts of the C++ generator. One test sends a warning and an error through
 * CPPGenerator and reads back what lands in the message list. The other reads every public static
 * String field of each message class by reflection and requires a real text in each.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.art.integration.core.util.ArtExporterMessagesNLS;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class NLSMessagesTest {

	/**
	 * Exposes the list's messages field so the test can read the messages in the order they were
	 * added.
	 */
	static class Collected extends MessageList {
		List<Message> all() {
			return messages;
		}
	}

	@Test
	public void messagesWithArgumentsReachTheMessageListFilledIn() {
		Collected list = new Collected();
		CPPGenerator generator = new CPPGenerator();
		generator.setMessageList(list);
		Dependency dependency = UMLFactory.eINSTANCE.createDependency();
		Port port = UMLFactory.eINSTANCE.createPort();

		// as DependencyTransformer reports it: String.format arguments
		generator.warning(dependency, DependencyNLS.WillIncludeInHeader, "Pkg::dep", "Client", "Supplier");
		// as CapsuleStructureTransformer reports it: NLS.bind arguments
		generator.error(port, NLS.bind(PortNLS.PortMultiplicityCannotBeZero, "timer"));

		assertEquals(2, list.all().size());
		Message warning = list.all().get(0);
		assertEquals(MessageKind.WARNING, warning.kind);
		assertSame(dependency, ((EObjectContext) warning.context).eObject);
		assertTrue(warning.message.contains("Pkg::dep") && warning.message.contains("Client")
				&& warning.message.contains("Supplier"), warning.message);
		Message error = list.all().get(1);
		assertEquals(MessageKind.ERROR, error.kind);
		assertTrue(error.message.contains("timer"), error.message);
		for (Message m : list.all()) {
			// Neither a String.format placeholder nor an NLS.bind placeholder may survive, since
			// either would show that the arguments were not filled in.
			assertFalse(m.message.contains("%s") || m.message.contains("{0}"), m.message);
		}
	}

	@Test
	public void everyFieldOfEveryMessageClassHasAText() throws Exception {
		Class<?>[] groups = { CapsuleNLS.class, ClassNLS.class, CppTransformNLS.class, EnumerationNLS.class,
				MakeNLS.class, OperationNLS.class, ParameterNLS.class, PortNLS.class, ProtocolNLS.class,
				TemplateNLS.class, TransformNLS.class, DependencyNLS.class, DescriptorNLS.class, PropertyNLS.class,
				ArtExporterMessagesNLS.class };
		for (Class<?> group : groups) {
			for (Field field : group.getFields()) {
				// Only static String fields carry texts, and field.get(null) needs the field to be
				// static; all other fields are skipped.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
					String text = (String) field.get(null);
					String name = group.getSimpleName() + "." + field.getName();
					assertNotNull(text, name);
					// A blank text, or one starting with the missing-message marker, fails the
					// test, and the report names the field and its value.
					assertFalse(text.isBlank() || text.startsWith("NLS missing message"), name + " = " + text);
				}
			}
		}
	}
}
