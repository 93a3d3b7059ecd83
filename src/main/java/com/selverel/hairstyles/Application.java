/*
 * Application subclass that adds signal listening on top of the shared base; onSignal only tests
 * the signal name against "onResume".
 */
package com.selverel.hairstyles;

import com.selverel.libs.signal.SignalManager;

public class Application extends com.selverel.hairstyles.common.Application implements SignalManager.SignalListener
{
	String currentUser;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params)
	{
		if(signalName.equals("onResume") )
		{
		}
	}
}
