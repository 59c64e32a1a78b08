/*
 * Drives the panic licence list in Robolectric against the test host's server. setUp creates Ana,
 * who logs in, and Bob, who exists only on the server. openList logs Ana in and walks from the
 * profile screen to the list. row reads a licence's row text, tap opens that licence's dialog, and
 * press clicks a dialog button and waits until the row shows the expected text. Each test creates
 * its licences on the server before opening the list, so the list's first load already holds them.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Panic licences: My products → the panic licence list, associations, and the licences it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PanicLicenseTest {
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to set licence expiry a day
	 * ahead of or behind the present time.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	@Rule
	public final Host host = new Host();
	/**
	 * Server ids of the two users; only Ana has an app password, so every test runs as Ana.
	 */
	long ana, bob;

	@Before
	public void setUp() throws Exception {
		ana = host.user("Ana Souza", "ana@example.com", "segredo");
		bob = host.server.addUser("Bob Lima", "bob@example.com", "11144477735", Utils.MD5_Hash("x"), null);
	}

	PanicLicenseListActivity openList() {
		ParentActivity main = host.login("ana@example.com", "segredo");
		ProfileFragmentActivity profile = host.drawer(main, 0, ProfileFragmentActivity.class);
		profile.findViewById(R.id.manage_panic).performClick();
		return host.follow(profile, PanicLicenseListActivity.class);
	}

	/** The e-mail line of the list's row for the licence. */
	static String row(PanicLicenseListActivity list, long licence) {
		// Rows are matched by their licence label rather than by position. Only children currently
		// laid out are searched, and null comes back when no row matches.
		ListView view = list.findViewById(R.id.listViewPanicProducts);
		for (int i = 0; i < view.getChildCount(); i++)
			if (((TextView) view.getChildAt(i).findViewById(R.id.licenseNbr)).getText().toString()
					.equals(list.getString(R.string.license_label_with_id, licence)))
				return ((TextView) view.getChildAt(i).findViewById(R.id.panicListEmail)).getText().toString();
		return null;
	}

	AlertDialog tap(PanicLicenseListActivity list, long licence) {
		// Clicks the adapter entry whose item id equals the licence. After idling, the latest
		// dialog is returned; if the click opened none, that is whichever dialog was shown before,
		// which the refused-licence test relies on.
		ListView view = list.findViewById(R.id.listViewPanicProducts);
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			if (view.getAdapter().getItemId(i) == licence)
				view.performItemClick(null, i, licence);
		host.idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the association dialog and waits for the server and the sync to show the row. */
	void press(PanicLicenseListActivity list, long licence, int button, String row) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Waits on the list text rather than on the dialog, since the change goes through the
		// server and the local sync before the row redraws.
		host.idleUntil(() -> row.equals(row(list, licence)));
	}

	@Test
	public void associateALicenceWithAnEmailAndRemoveIt() throws Exception {
		long licence = host.server.addLicense(ana, "PANIC", 1, System.currentTimeMillis() + DAY, null, null);
		PanicLicenseListActivity list = openList();
		// A licence with no e-mail yet shows the prompt to associate one.
		assertEquals(list.getString(R.string.clique_para_associar), row(list, licence));

		AlertDialog dialog = tap(list, licence);
		((EditText) dialog.findViewById(R.id.panicEmail)).setText(" Bob@Example.com ");
		// The address is typed with surrounding spaces and capitals, and the row is expected to
		// show it trimmed and lower-cased.
		press(list, licence, AlertDialog.BUTTON_POSITIVE, list.getString(R.string.panic_license_label, "bob@example.com"));
		// The server records the association in Bob's user document, under the licence id.
		assertTrue(host.server.userDocument(bob).toString().contains("\"idLicense\":" + licence));

		dialog = tap(list, licence);
		// Reopening the dialog shows the stored address, which is the normalised one.
		assertEquals("bob@example.com", ((EditText) dialog.findViewById(R.id.panicEmail)).getText().toString());
		// The neutral button removes the association: the row goes back to the prompt, Bob's
		// server list empties and the local database no longer holds the licence.
		press(list, licence, AlertDialog.BUTTON_NEUTRAL, list.getString(R.string.clique_para_associar));
		assertEquals("[]", host.server.userDocument(bob).getJSONArray("panicLicenses").toString());
		assertEquals(null, new DBFacade(list).getPanicLicenseFromLicenseId(licence));
	}

	@Test
	public void expiredDelegatedAndUnknownAreRefused() throws Exception {
		long expired = host.server.addLicense(ana, "PANIC", 1, System.currentTimeMillis() - DAY, null, null);
		long delegated = host.server.addLicense(bob, "PANIC", 1, System.currentTimeMillis() + DAY, null, null);
		// Bob owns this licence but binds it to Ana's e-mail, so Ana sees it as delegated to her.
		host.server.associatePanicLicense(delegated, "ana@example.com");
		long own = host.server.addLicense(ana, "PANIC", 1, System.currentTimeMillis() + DAY, null, null);
		PanicLicenseListActivity list = openList();
		assertEquals(list.getString(R.string.expired_license), row(list, expired));
		assertEquals(list.getString(R.string.panic_license_label, "ana@example.com"), row(list, delegated));

		// Kept so the test can show that tapping the expired licence only shows a toast and opens
		// no new dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(list, expired);
		assertEquals(list.getString(R.string.expired_license), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(list.getString(R.string.dialog_t_delegated_license), shadowOf(tap(list, delegated)).getTitle());

		AlertDialog dialog = tap(list, own);
		((EditText) dialog.findViewById(R.id.panicEmail)).setText("ninguem@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends once the progress dialog is gone and a dialog other than the association
		// one is on top, which is the error for an address with no user.
		host.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(list.getString(R.string.err_associating_license_no_user_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the refusal the licence stays unassociated.
		assertEquals(list.getString(R.string.clique_para_associar), row(list, own));
	}
}
