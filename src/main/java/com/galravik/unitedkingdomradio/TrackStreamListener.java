package com.galravik.unitedkingdomradio;

final class TrackStreamListener implements StreamInfoTask.Listener
{
	final Radio97595 this$0;
	final AudioItem val$item;
	@Override
	public final void onResult(TrackResult trackresult)
	{
		// This forwards the result together with the item captured at construction.
		Radio97595.access$3100(this$0, val$item, trackresult);
	}
	TrackStreamListener(Radio97595 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 record the URL in lastFailedUrl. Other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastFailedUrl = s;
	}
}
