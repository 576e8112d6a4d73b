/*
 * Checks that capsule actor names and capsule descriptors in code are rewritten only for names in
 * the capsule set, and that each rewrite is reported through the callbacks.
 */
package com.hcl.xtools.modelcompiler.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class StringUtilsTest {

	@Test
	public void capsuleActorsAndDescriptorsAreReplacedOnlyForCapsules() {
		List<String> actors = new ArrayList<>();
		List<String> descriptors = new ArrayList<>();

		// Worker is in the set and Other is not. So Worker_Actor becomes Worker, and Worker as a
		// class argument becomes RTType_Worker four times: in incarnate, className (with the
		// spaces dropped), classIsKindOf and canPlugin. Everything naming Other stays as it is.
		String code = StringUtils.replaceCapsuleNameAndCapsuleDescriptors(
				"Worker_Actor * w; Other_Actor * o;\nincarnate(part, Worker, data);\nclassName( Worker ); isKindOf(Other);\n"
						+ "classIsKindOf(Other, Worker); canPlugin(Worker, part);",
				Set.of("Worker"), (capsule, replaced, replacement) -> actors.add(replaced + "->" + replacement),
				descriptors::add);

		assertEquals("Worker * w; Other_Actor * o;\nincarnate(part, RTType_Worker, data);\nclassName(RTType_Worker); "
				+ "isKindOf(Other);\nclassIsKindOf(Other, RTType_Worker); canPlugin(RTType_Worker, part);", code);
		// The actor callback runs once, for the single Worker_Actor, while the descriptor callback
		// gets the capsule name once per replacement.
		assertEquals(List.of("Worker_Actor->Worker"), actors);
		assertEquals(List.of("Worker", "Worker", "Worker", "Worker"), descriptors);
		// Null code gives null, and the null callbacks are then never used.
		assertNull(StringUtils.replaceCapsuleNameAndCapsuleDescriptors(null, Set.of(), null, null));
	}
}
