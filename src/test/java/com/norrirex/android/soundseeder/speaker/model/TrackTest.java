/*
 * Checks Track's equality and its JSON form: two tracks with the same id and address are one in a
 * HashSet though their names differ, and a track holding only an id and a version comes back from
 * toJsonArray and fromJsonArray with name "unknown", a null address and the same version.
 */
package com.norrirex.android.soundseeder.speaker.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;

/** The player's record: equality, and the form in which the service stores the last player. */
public class TrackTest {

	@Test
	public void equalTracksAreOneInASet() {
		Track first = new Track("A");
		first.setAddress("127.0.0.4");
		Track again = new Track("A");
		again.setAddress("127.0.0.4");
		again.setName("Kitchen");
		assertEquals(1, new HashSet<Track>(Arrays.asList(first, again)).size());
	}

	@Test
	public void storedTrackWithoutArtistOrAlbumComesBackWhole() throws Exception {
		Track track = new Track("A");
		track.setVersion(33);
		Track back = Track.fromJsonArray(new JSONArray(track.toJsonArray().toString()));
		assertEquals("unknown", back.getName());
		assertNull(back.getAddress());
		assertEquals(33, back.getVersion());
	}
}
