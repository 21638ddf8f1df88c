package uk.co.ixnenex.innovise.portertrac.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabDatabaseFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabOtherFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabProxyFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabWebFragment;

/**
 * The four settings tabs, in the order FrmSettingsActivity casts them: 0 Web, 1 Proxy,
 * 2 Database, 3 Other. getItem hands back the tab instance that the pager shows, so Save and
 * Clear act on the fields on screen.
 */
public class cSettingsTabPagerAdapter extends FragmentPagerAdapter
{
	private static final String[] karyTITLES = { "Web Service", "Proxy", "Database", "Other" };

	private final Fragment[] maryTabs = new Fragment[karyTITLES.length];

	public cSettingsTabPagerAdapter(FragmentManager poFragmentManager)
	{
		super(poFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int pintPosition)
	{
		if (maryTabs[pintPosition] == null)
		{
			switch (pintPosition)
			{
				case 0: maryTabs[pintPosition] = new SettingsTabWebFragment(); break;
				case 1: maryTabs[pintPosition] = new SettingsTabProxyFragment(); break;
				case 2: maryTabs[pintPosition] = new SettingsTabDatabaseFragment(); break;
				default: maryTabs[pintPosition] = new SettingsTabOtherFragment(); break;
			}
		}
		return maryTabs[pintPosition];
	}

	/**
	 * A re-created pager restores its tabs without calling getItem, so the instance it shows is
	 * kept here.
	 */
	@Override
	public Object instantiateItem(ViewGroup poContainer, int pintPosition)
	{
		Fragment oTab = (Fragment) super.instantiateItem(poContainer, pintPosition);
		maryTabs[pintPosition] = oTab;
		return oTab;
	}

	@Override
	public int getCount()
	{
		return karyTITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int pintPosition)
	{
		return karyTITLES[pintPosition];
	}
}
