/*
 * Checks the launcher path in a fresh sandbox. ParentActivity finishes after create() and forwards
 * to LoginActivity, whose email, password, login and new-user controls must all be visible.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withNobodyLoggedInTheLauncherOpensTheLoginScreen() {
		ParentActivity parent = Robolectric.buildActivity(ParentActivity.class).create().get();
		Intent next = shadowOf(parent).getNextStartedActivity();
		assertTrue(parent.isFinishing());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// The activity is built from the forwarded intent itself and taken through setup(), so its
		// views are attached and isShown can be true.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(((EditText) login.findViewById(R.id.emailLogin)).isShown());
		assertTrue(((EditText) login.findViewById(R.id.senhaLogin)).isShown());
		assertTrue(((Button) login.findViewById(R.id.login)).isShown());
		assertTrue(((Button) login.findViewById(R.id.novoUser)).isShown());
	}
}
