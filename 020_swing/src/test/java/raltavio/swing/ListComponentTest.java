/*
 * Checks that each move in a reorderable list reaches the handler with the moved item, the list as
 * source and the new index.
 */
package raltavio.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListComponentTest {
	@Test
	public void reorderHandsTheHandlerTheNewIndex() {
		List<ListOrderEvent> events = new ArrayList<>();
		ListComponent list = new ListComponent(Arrays.asList("a", "b", "c"), 10, null);
		list.setReorderable(events::add);

		list.moveItem("c", 0);
		// Index 3 is one past the last item of three; its reported new index is expected to be -1.
		list.moveItem("a", 3);
		assertEquals(2, events.size());
		assertEquals(0, events.get(0).getNewIndex());
		assertEquals("c", events.get(0).getData());
		assertSame(list, events.get(0).getSource());
		assertEquals(-1, events.get(1).getNewIndex());
		assertEquals("a", events.get(1).getData());
	}
}
