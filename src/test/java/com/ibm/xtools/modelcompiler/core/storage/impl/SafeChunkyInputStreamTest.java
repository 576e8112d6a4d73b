package com.ibm.xtools.modelcompiler.core.storage.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SafeChunkyInputStreamTest {

	@Test
	public void readsCompleteChunksOnly(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(SafeChunkyInputStream.BEGIN_CHUNK);
		data.write("lost".getBytes()); // interrupted write: no end delimiter before the next chunk
		data.write(SafeChunkyInputStream.BEGIN_CHUNK);
		data.write("URI//file:/ws/P".getBytes());
		data.write(SafeChunkyInputStream.END_CHUNK);
		data.write(SafeChunkyInputStream.BEGIN_CHUNK);
		data.write("tail".getBytes());
		Path file = dir.resolve(".location");
		Files.write(file, data.toByteArray());

		try (SafeChunkyInputStream in = new SafeChunkyInputStream(file.toFile())) {
			assertEquals("URI//file:/ws/P", new String(in.readAllBytes()));
		}
	}
}
