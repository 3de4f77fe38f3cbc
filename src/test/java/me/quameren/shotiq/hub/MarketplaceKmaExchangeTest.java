package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/** The weather job against the stand-in KMA service: observation and village forecast, fetched with the app's keys. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceKmaExchangeTest {
    @Test
    public void fetchStoresTheObservationAndThreeForecastDays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean saved = new AtomicBoolean();
        MarketplaceKmaSource.INSTANCE.fetchLatestAsync(context, success -> { saved.set(success); done.countDown(); return Unit.INSTANCE; });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(saved.get());
        MarketplaceKmaSource.WeatherContext weather = MarketplaceKmaSource.INSTANCE.current(context);
        // No location permission: the Seoul default cell, answered by the API Hub (the first source).
        assertEquals("KMA Hub Seoul", weather.getSourceLabel());
        assertEquals(3, weather.getDailyForecasts().size());
        assertTrue(weather.getHumidityPercent() > 0);
    }
}
