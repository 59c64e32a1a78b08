package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@Test
	public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");

		assertEquals(id, new Utils(main).getUserId());
		assertEquals("Ana Souza", new DBFacade(main).getUser(id).getName());
		assertNotNull(main.findViewById(R.id.drawer_layout));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
	}
}
