package com.gartavio.eightydays;

import com.gartavio.common.GartavioApplication;
import com.gartavio.sorcery.BootActivity;

public class EightyDays extends GartavioApplication {

	@Override
	public int icon()
	{
		// Icons resolve through this package's R, not the sorcery one.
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
	public Class<?> bootActivity()
	{
		// Startup uses the shared BootActivity from the sorcery package.
		return BootActivity.class;
	}

}
