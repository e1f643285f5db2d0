/*
 * Unit tests of AudioCacheMap alone under Robolectric, for the Android calls in createPath and
 * getDirectory: file naming, merge copies, the EMPTY map and rejection of a malformed line.
 */
package com.fennorex.pabllovittar.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void pathsAreNamedFromTheWholeUriAndKeepItsExtension()
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		// Same last segment, different paths and a query: the names still differ and both keep
		// .mp3.
		String one = map.createPath("http://h/one/song.mp3?sig=1");
		String two = map.createPath("http://h/two/song.mp3");
		assertNotEquals(one, two);
		assertTrue(one.endsWith(".mp3") && two.endsWith(".mp3"));
		assertEquals(map.getDirectory(), new File(one).getParent());
		// With no extension the name is the bare UUID, which holds no dot.
		assertFalse(new File(map.createPath("http://h/stream")).getName().contains("."));
	}

	@Test
	public void mergeCopiesTheOtherItemsAndTheirsWin()
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		AudioCacheMap other = new AudioCacheMap(10, null);
		map.setPath("both", "/mine");
		map.setPath("only", "/only");
		other.setPath("both", "/theirs");
		other.setFlag("both", true);
		map.mergeFrom(other);
		// Changed after the merge, to show map holds copies.
		other.setPath("both", "/later");
		assertEquals("/theirs", map.getPath("both"));
		assertTrue(map.isCached("both"));
		assertEquals("/only", map.getPath("only"));
	}

	@Test
	public void emptyRecordsNothingAndABadFileIsNotRead()
	{
		// EMPTY has capacity 0, so the item setStatus creates is evicted in the same put.
		AudioCacheMap.EMPTY.setStatus("x", CacheItem.CacheStatus.QUEUED);
		assertFalse(AudioCacheMap.EMPTY.hasItem("x"));
		try
		{
			// read wraps the parse failure in IOException rather than letting it escape.
			new AudioCacheMap(10, null).read(new ByteArrayInputStream("x\t/p\tbig\tREADY\ttrue\n".getBytes(StandardCharsets.UTF_8)));
			fail();
		}
		catch (IOException expected)
		{
			// a size that is no number
		}
	}
}
