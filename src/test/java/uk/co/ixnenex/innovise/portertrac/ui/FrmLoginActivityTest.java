package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.cTestHost;

@RunWith(RobolectricTestRunner.class)
public class FrmLoginActivityTest {

	@Before
	public void setUp() {
		cTestHost.newInstall();
	}

	@Test
	public void newInstallShowsVersionAndSettingsLogin() {
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();
		cTestHost.idleUntil(() -> oLogin.getSupportFragmentManager().findFragmentByTag("Set.Login.fgmt") != null);

		assertTrue(oLogin.getApplication() instanceof cMyApp);
		assertEquals("Version 1.0.18 (Build 18)", ((TextView) oLogin.findViewById(R.id.login_lblVersion)).getText().toString());
		DialogFragment oDialog = (DialogFragment) oLogin.getSupportFragmentManager().findFragmentByTag("Set.Login.fgmt");
		assertNotNull(oDialog.getDialog().findViewById(R.id.settings_txtUsername));
	}
}
