/*
 * Robolectric tests of the rating dialog through the real main activity. Each test sets an
 * installer package, moves the stored start time back instead of waiting, and counts launches by
 * relaunching the screen. restart finds the dialog by its title among the shown dialogs, and click
 * checks a button's label before pressing it. The tests expect the positive button to open the
 * store that matches the installer, the neutral one to postpone, the negative one to stop the
 * prompt, and no prompt at all when no installer is set.
 */
package com.norrirex.android.core;

import static android.content.DialogInterface.*;
import static com.norrirex.android.core.RatingPrompt.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norrirex.android.soundseeder.resource.StringIds;
import com.norrirex.android.soundseeder.speaker.SpeakerLauncher;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<SpeakerMainActivity> c;

	@After
	public void tearDown() {
		SpeakerLauncher.stop(c);
	}

	void start(String installer) throws Exception {
		if (installer != null) {
			app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
		}
		c = SpeakerLauncher.start();
	}

	/** What time does: the first start or the postponement lies the prompt's days back. */
	void waitDays() {
		SharedPreferences p = app.getSharedPreferences(PREFS, 0);
		// Subtracting from the stored time keeps each postponement's own start as the base; with
		// no stored start the result counts from 0.
		p.edit().putLong(KEY_START, p.getLong(KEY_START, 0) - DAYS_UNTIL_PROMPT * 86400000L).commit();
	}

	/** Leaves and opens the main screen n times; the rating dialog then showing, or null. */
	AlertDialog restart(int n) {
		for (int i = 0; i < n; i++) {
			// The tests count each full pause-to-resume cycle as one launch, and idle runs
			// whatever the screen posted.
			c.pause().stop().start().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& app.getString(StringIds.rta_dialog_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	void click(AlertDialog d, int which, int text) {
		assertEquals(app.getString(text), d.getButton(which).getText().toString());
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void rateOpensStore(String installer, String uri) throws Exception {
		start(installer);
		waitDays();
		// With the launch from setup, five more make 6, one short of 7; the next restart reaches
		// it.
		assertNull(restart(LAUNCHES_UNTIL_PROMPT - 2));
		AlertDialog d = restart(1);
		assertEquals(app.getString(StringIds.rta_dialog_message), shadowOf(d).getMessage().toString());
		click(d, BUTTON_POSITIVE, StringIds.rta_dialog_ok);
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(uri + app.getPackageName(), i.getDataString());
		// After rating, a further launch must show nothing.
		assertNull(restart(1));
	}

	@Test
	public void googleRateOpensStoreAndNeverAsksAgain() throws Exception {
		rateOpensStore("com.android.vending", "market://details?id=");
	}

	@Test
	public void amazonRateOpensItsStore() throws Exception {
		rateOpensStore("com.amazon.venezia", "amzn://apps/android?p=");
	}

	@Test
	public void laterAsksAfterAnotherWaitNoNeverAgain() throws Exception {
		start("com.android.vending");
		waitDays();
		// Six restarts plus setup make 7. Postponing sets the count to 0 and the start to now, so
		// after 7 more launches the days still block the prompt.
		click(restart(LAUNCHES_UNTIL_PROMPT - 1), BUTTON_NEUTRAL, StringIds.rta_dialog_cancel);
		assertNull(restart(LAUNCHES_UNTIL_PROMPT));
		waitDays();
		// Days and launches are both met again here, so nothing showing afterwards comes only from
		// this button.
		click(restart(1), BUTTON_NEGATIVE, StringIds.rta_dialog_no);
		waitDays();
		assertNull(restart(LAUNCHES_UNTIL_PROMPT));
	}

	@Test
	public void outsideStoreNothingShows() throws Exception {
		start(null);
		waitDays();
		assertNull(restart(LAUNCHES_UNTIL_PROMPT));
	}
}
