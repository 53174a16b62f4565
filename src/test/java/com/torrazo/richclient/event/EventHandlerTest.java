package com.torrazo.richclient.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.events.EventsManager;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.markup.XmlCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Events raised on the sample's task 2 run through its handlers and their operations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class EventHandlerTest {

	private static String handler(int id, int event, String attrs, String opers) {
		return "<handler id=\"" + id + "\" handledby=\"C\" scope=\"T\"" + attrs + " >\n <event eventtype=\"U\" user=\"2," + event + "\" />\n" + opers + "</handler>\n";
	}

	private static String oper(String attrs) {
		return " <oper " + attrs + " >\n </oper>\n";
	}

	@Test
	public void theLastMatchingHandlerRunsFirstAndMayStopTheOthers() throws Exception {
		SampleApp app = new SampleApp("\n <event eventtype=\"N\" desc=\"Both\" />",
				handler(5, 4, "", oper("type=\"9\" fld=\"0,6\" exp=\"1\"")) // Marked = true
						+ handler(6, 4, " propagate=\"N\"", oper("type=\"9\" fld=\"0,5\" exp=\"2\""))); // Active = false
		EventsManager em = ClientManager.getInstance().getExecutor();

		em.handleEvent(app.userEvent(4), false);
		assertEquals("0", app.value(5));
		assertEquals("0", app.value(6));

		// the "Mark" button raises user event 2 (property 234), whose handler 3 sets Marked
		em.handleEvent(new RtEvent((ControlNode) ((FormControl) app.controls.getForm()).getControl(15)), false);
		assertEquals("1", app.value(6));
	}

	@Test
	public void aHandlerOfAPublicEventRunsForAnEventOfItsPublicName() throws Exception {
		SampleApp app = new SampleApp("", "<handler id=\"5\" handledby=\"C\" scope=\"T\" >\n <event eventtype=\"P\" public_name=\"Mark\" />\n"
				+ oper("type=\"9\" fld=\"0,6\" exp=\"1\"") + "</handler>\n"); // Marked = true
		RtEvent evt = new RtEvent(app.controls);
		evt.fillData(new XmlCursor("<event eventtype=\"P\" public_name=\"Mark\" />"), app.controls);
		ClientManager.getInstance().getExecutor().handleEvent(evt, false);
		assertEquals("1", app.value(6));
	}

	@Test
	public void blocksRunTheirTrueBranchAndRaisedEventsRunNowOrWhenTheQueueIsServed() throws Exception {
		SampleApp app = new SampleApp("\n <event eventtype=\"N\" desc=\"Flow\" />\n <event eventtype=\"N\" desc=\"Off\" />",
				handler(5, 4, "", oper("type=\"5\" cnd=\"N\" close=\"3\" end=\"5\" serverid=\"1\"")
						+ oper("type=\"9\" fld=\"0,6\" exp=\"1\" serverid=\"2\"") // Marked = true, not run
						+ oper("type=\"5\" subtype=\"E\" close=\"5\" end=\"5\" serverid=\"3\"")
						+ " <oper type=\"14\" wait=\"Y\" serverid=\"4\" >\n  <event eventtype=\"U\" user=\"2,5\" />\n </oper>\n"
						+ oper("type=\"6\" serverid=\"5\"")
						+ " <oper type=\"14\" wait=\"N\" serverid=\"6\" >\n  <event eventtype=\"U\" user=\"2,2\" />\n </oper>\n")
						+ handler(6, 5, "", oper("type=\"9\" fld=\"0,5\" exp=\"2\""))); // Active = false
		EventsManager em = ClientManager.getInstance().getExecutor();

		em.handleEvent(app.userEvent(4), false);
		assertEquals("0", app.value(5)); // the else branch raised event 5 and waited for it
		assertEquals("0", app.value(6)); // neither the if branch nor the queued event 2 ran

		em.handleEvents(app.mgData, 0L);
		assertEquals("1", app.value(6));
	}

	@Test
	public void aTimerOfTheFormRaisesItsTimerEventUntilItIsStopped() throws Exception {
		SampleApp app = new SampleApp("", "<handler id=\"5\" handledby=\"C\" scope=\"T\" >\n <event eventtype=\"T\" seconds=\"1\" />\n"
				+ oper("type=\"9\" fld=\"0,6\" exp=\"1\"") + "</handler>\n"); // Marked = true
		EventsManager em = ClientManager.getInstance().getExecutor();
		app.mgData.attachOnce(); // as the task does when its form opens: START_TIMER
		em.addInternalEvent((ControlNode) ((FormControl) app.controls.getForm()).getControl(1), 1005); // the user enters the form
		shadowOf(Looper.getMainLooper()).idle();
		for (long end = System.currentTimeMillis() + 3000; "0".equals(app.value(6)) && System.currentTimeMillis() < end; )
			em.handleEvents(app.mgData, 100L);
		assertEquals("1", app.value(6));

		ClientController.getInstance().scheduleTimer(app.mgData, 1, false); // the server ended it: STOP_TIMER
		shadowOf(Looper.getMainLooper()).idle();
		em.handleEvents(app.mgData, 1500L);
		long start = System.currentTimeMillis();
		em.handleEvents(app.mgData, 1500L);
		assertTrue("no timer event any more", System.currentTimeMillis() - start >= 1400);
	}
}
