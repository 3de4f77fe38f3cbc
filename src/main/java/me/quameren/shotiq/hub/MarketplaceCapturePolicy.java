/*
 * Decides whether a mission capture may happen now. It derives the current time from a
 * server-synced reference plus the monotonic clock, and rejects restarts, clock changes, excess
 * uncertainty, times outside the window and used-up capture counts.
 */
package me.quameren.shotiq.hub;

public final class MarketplaceCapturePolicy{
	private MarketplaceCapturePolicy(){}
	public static long captureTime(long syncedMs,long syncedElapsedMs,long elapsedMs,long uncertaintyMs,int preparedBoot,int currentBoot,long wallMs,long startMs,long endMs,int captured,int maxCaptures){
		if(preparedBoot<0||preparedBoot!=currentBoot||elapsedMs<syncedElapsedMs)throw new IllegalStateException("Device restarted. Prepare Mission capture online again.");
		// Server time advanced by the monotonic clock since preparation
		long now=syncedMs+(elapsedMs-syncedElapsedMs);
		// For example, synced 1,000,000 ms at elapsed 5,000 and now elapsed 65,000 gives now =
		// 1,060,000; the wall clock must be within 120 seconds of that.
		if(Math.abs(wallMs-now)>120_000)throw new IllegalStateException("Device clock changed. Correct clock and prepare online again.");
		if(uncertaintyMs<0||uncertaintyMs>60_000||now+uncertaintyMs>=endMs)throw new IllegalStateException("Capture time uncertainty reaches the Mission end. Prepare online again.");
		requireWindow(now,startMs,endMs,captured,maxCaptures);
		return now;
	}
	public static void requireWindow(long now,long startMs,long endMs,int captured,int maxCaptures){
		if(startMs>=endMs||now<startMs||now>=endMs)throw new IllegalStateException("Outside Mission capture period. Check the displayed start and end time.");
		if(maxCaptures<1||captured<0||captured>=maxCaptures)throw new IllegalStateException("Mission capture count reached. Open My Local Gallery.");
	}
}
