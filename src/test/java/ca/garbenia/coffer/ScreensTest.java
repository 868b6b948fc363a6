/*
 * Robolectric tests of the update, first-run and tutorial screens: their buttons close the
 * activity or open the tutorial, and swipes fed to Tutorial.onTouchEvent move its ViewFlipper
 * through eight pages, with radio buttons marking the current page.
 */
package ca.garbenia.coffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import ca.garbenia.coffer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void updateScreenShowsWhatIsNewAndOkCloses() {
		UpdateActivity update = Robolectric.setupActivity(UpdateActivity.class);
		update.findViewById(R.id.bCloseUpdate).performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void firstRunClosesOrOpensTheTutorial() {
		FirstRunActivity closed = Robolectric.setupActivity(FirstRunActivity.class);
		closed.findViewById(R.id.bCloseFirstRunActivity).performClick();
		assertTrue(closed.isFinishing());

		FirstRunActivity toTutorial = Robolectric.setupActivity(FirstRunActivity.class);
		toTutorial.findViewById(R.id.bFirstRunTutorial).performClick();
		assertEquals(Tutorial.class.getName(), shadowOf(toTutorial).getNextStartedActivity().getComponent().getClassName());
		assertTrue(toTutorial.isFinishing());
	}

	/**
	 * A swipe is a down event at fromX and an up event at toX, both at y 100; in these tests a
	 * rising x goes back a page and a falling x goes forward.
	 */
	private static void swipe(Tutorial tutorial, float fromX, float toX) {
		tutorial.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		tutorial.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void tutorialSwipesBetweenItsEightPagesAndStaysAtEitherEnd() {
		Tutorial tutorial = Robolectric.setupActivity(Tutorial.class);
		ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.view_flipper);

		// A back swipe on the first page leaves it there.
		swipe(tutorial, 10, 300);
		assertEquals(0, pages.getDisplayedChild());
		for (int page = 1; page < 8; page++) {
			swipe(tutorial, 300, 10);
			assertEquals(page, pages.getDisplayedChild());
		}
		// After seven forward swipes the last radio button is checked and the first one is not.
		assertTrue(((RadioButton) tutorial.findViewById(R.id.tut_radio7)).isChecked());
		assertFalse(((RadioButton) tutorial.findViewById(R.id.tut_radio0)).isChecked());

		// A forward swipe on the last page, index 7, leaves it there too, while a back swipe still
		// moves.
		swipe(tutorial, 300, 10);
		assertEquals(7, pages.getDisplayedChild());
		swipe(tutorial, 10, 300);
		assertEquals(6, pages.getDisplayedChild());
		assertTrue(((RadioButton) tutorial.findViewById(R.id.tut_radio6)).isChecked());

		tutorial.findViewById(R.id.bExitTutorial).performClick();
		assertTrue(tutorial.isFinishing());
	}
}
