package com.torrazo.richclient.events;

import static org.junit.Assert.assertEquals;

import com.torrazo.richclient.event.RtEvent;
import com.torrazo.support.MagicConstants.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The queue of the event loop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class EventsManagerTest {

	@Test
	public void eventsRunByPriorityThenArrivalAndTheUsersAreDroppedWhileBlocked() {
		final List<RtEvent> ran = new ArrayList<RtEvent>();
		EventsManager em = new EventsManager() {
			@Override
			public void handleEvent(RtEvent evt, boolean keepStop) {
				ran.add(evt);
			}
		};
		RtEvent click = new RtEvent(true), key = new RtEvent(true), server = new RtEvent(), internal = new RtEvent();
		RtEvent lowest = new RtEvent(), dropped = new RtEvent(true);
		lowest.setDispatchPriority(Priority.LOWEST);
		em.submit(click);
		em.addEvent(lowest);
		em.addEvent(server);
		em.submit(key);
		em.setBlocked(true);
		em.addEvent(internal);
		em.submit(dropped);
		em.handleEvents(null, 0L);
		assertEquals(Arrays.asList(server, internal, click, key, lowest), ran);
	}
}
