/*
 * Supplies the per-app settings that SorceryApplication asks for: drawable resources for icons and
 * logo, a license key, a HockeyApp id, patch details and the boot activity class.
 */
package com.gartavio.eightydays;

import com.gartavio.sorcery.BootActivity;
import com.gartavio.sorcery.SorceryApplication;

public class EightyDays extends SorceryApplication {

	@Override
	public int icon()
	{
		return R.drawable.app_icon;
	}

	@Override
	public int iconSmall()
	{
		return R.drawable.app_icon_small;
	}

	@Override
	public int logo()
	{
		return R.drawable.app_logo;
	}

	@Override
	public String getPublicKey()
	{
		return "YOUR_LICENSE_PUBLIC_KEY";
	}

	@Override
	public String getHockeyAppId()
	{
		// HockeySDK accepts only 32 hex digits.
		return "0123456789abcdef0123456789abcdef";
	}

	@Override
	public boolean hasPatch()
	{
		// No patch is declared, so the patch version and size below are both zero.
		return false;
	}

	@Override
	public int patchVersion()
	{
		return 0;
	}

	@Override
	public long patchSize()
	{
		return 0;
	}

	@Override
	public Class<?> bootActivity()
	{
		// Uses the shared BootActivity as is.
		return BootActivity.class;
	}

}
