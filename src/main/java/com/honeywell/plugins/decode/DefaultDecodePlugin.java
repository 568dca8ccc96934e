package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;

/**
 * This plugin represents the default decode (non UI) functionality available in
 * the SwiftDecoder API. The default decode mode does not provide any on-screen
 * user feedback but does provide audio/visual feedback to reinforce a
 * successful scan.
 * 
 * <p>
 * See {@link DecodeBasePlugin} for more information
 * </p>
 */
public class DefaultDecodePlugin extends DecodeBasePlugin
{

	public DefaultDecodePlugin(Context context)
	{
		super(context);
		setPluginType(SwiftPlugin.PLUGIN_TYPE.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onDecode(HSMDecodeResult[] decodeResults)
	{
		try
		{
			super.onDecode(decodeResults);
			// Feedback runs before listeners are notified, so the user hears and feels the scan
			// even if a listener throws.
			beepIfSoundEnabled();
			vibrateIfEnabled();
			// Any exception from feedback or listeners is logged and swallowed, so a failing
			// listener never propagates into the decode callback.
			notifyListeners(decodeResults);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onImage(byte[] data, int width, int height)
	{
		super.onImage(data, width, height);
	}

	@Override
	protected void onDecodeFailed()
	{
		super.onDecodeFailed();
	}

	private void notifyListeners(HSMDecodeResult[] result)
	{
		try
		{
			// finish() runs before the listeners are called, so a listener that restarts scanning
			// sees the plugin already finished.
			finish();

			// Every registered listener is cast to DecodeResultListener; any other listener type
			// throws here and stops delivery to the listeners after it.
			for (PluginResultListener listener : getResultListeners())
			{
				((DecodeResultListener) listener).onHSMDecodeResult(result);
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

}
