/*
 * Shows a month calendar of the user's schedule for a holiday region, marks each day with holiday,
 * activity-period and accepted-mission indicators, and lists the selected day's entries below the
 * grid. render rebuilds every view from stored schedule data and cached holidays. refresh and
 * loadHolidays fetch on a two-thread worker, and locate turns one location fix into a country code
 * through Geocoder; all three call render again on the main thread. The flags refreshing, locating
 * and holidayLoading keep each of these to one run at a time. The saved source preference (gps,
 * manual or estimate) decides whether automatic location may overwrite the region.
 */
package me.quameren.shotiq.hub;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MarketplaceCalendarActivity extends AppCompatActivity{
	/**
	 * Shared by schedule refresh, holiday fetches and geocoding; each task hands its result back
	 * through runOnUiThread, and the pool is shut down in onDestroy.
	 */
	private final ExecutorService worker=Executors.newFixedThreadPool(2);
	/**
	 * Main-thread handler used only to post and cancel locationTimeout.
	 */
	private final Handler handler=new Handler(Looper.getMainLooper());
	private TextView region,monthLabel,status;
	private LinearLayout grid,details;
	private YearMonth month;
	private LocalDate selected;
	private LocationManager manager;
	private LocationListener listener;
	/**
	 * Single-run guards: each is set before its work starts and cleared on the main thread when it
	 * ends, so repeated taps or resumes do not start parallel runs.
	 */
	private boolean refreshing,locating,holidayLoading;
	/**
	 * Fires 15 seconds after a location request if no usable fix arrived; it releases the listener
	 * first, so a late fix cannot still change the region.
	 */
	private final Runnable locationTimeout=()->{
		stopLocation();
		if(!isFinishing()&&!isDestroyed()){status.setText(t("Location unavailable. Choose calendar region."));render();}
	};

	/**
	 * Rebuilds the base context with the app's chosen language, so every t() lookup and resource
	 * uses that locale rather than the system one.
	 */
	@Override protected void attachBaseContext(Context base){
		Configuration c=new Configuration(base.getResources().getConfiguration());
		c.setLocale(Locale.forLanguageTag(MarketplaceI18n.language(base)));super.attachBaseContext(base.createConfigurationContext(c));
	}
	private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
	private String t(String key){return MarketplaceI18n.t(this,key);}

	@Override public void onCreate(Bundle state){
		setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);super.onCreate(state);
		// Defaults to today in the schedule zone; saved values from onSaveInstanceState replace
		// it, and a parse failure leaves whatever was not yet replaced at the default.
		selected=LocalDate.now(MarketplaceScheduleData.zone(this));month=YearMonth.from(selected);
		if(state!=null)try{month=YearMonth.parse(state.getString("month"));selected=LocalDate.parse(state.getString("selected"));}catch(Exception ignored){}
		LinearLayout body=MarketplaceHomeActivity.page(this,"My Schedule");
		region=MarketplaceHomeActivity.label(this,"");region.setTextSize(13);body.addView(region);
		LinearLayout row=new LinearLayout(this);body.addView(row);
		smallButton(row,t("Current location"),()->locate(true));smallButton(row,t("Calendar region"),this::chooseRegion);
		LinearLayout nav=new LinearLayout(this);body.addView(nav);
		smallButton(nav,"‹",()->navigate(-1));monthLabel=MarketplaceHomeActivity.label(this,"");monthLabel.setGravity(Gravity.CENTER);
		nav.addView(monthLabel,new LinearLayout.LayoutParams(0,-2,2));smallButton(nav,"›",()->navigate(1));
		grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);body.addView(grid);
		LinearLayout legend=new LinearLayout(this);body.addView(legend);
		TextView a=MarketplaceHomeActivity.label(this,t("Activity period"));a.setTextColor(0xFF5DF2A1);a.setTextSize(12);legend.addView(a,new LinearLayout.LayoutParams(0,-2,1));
		TextView m=MarketplaceHomeActivity.label(this,t("Accepted Mission period"));m.setTextColor(0xFFFF6C80);m.setTextSize(12);legend.addView(m,new LinearLayout.LayoutParams(0,-2,1));
		details=new LinearLayout(this);details.setOrientation(LinearLayout.VERTICAL);body.addView(details);
		status=MarketplaceHomeActivity.label(this,"");status.setTextSize(12);body.addView(status);
		MarketplaceHomeActivity.button(this,body,t("Set activity conditions"),()->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("availability_only",true)));
		MarketplaceHomeActivity.button(this,body,t("Refresh"),()->{refresh();loadHolidays();});
		MarketplaceHomeActivity.button(this,body,t("Open phone calendar"),()->{
			// Opens the calendar content URI at the selected day's midnight in the schedule zone,
			// given as epoch milliseconds; if no app handles it, the exception becomes a status
			// message.
			try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("content://com.android.calendar/time/"+selected.atStartOfDay(MarketplaceScheduleData.zone(this)).toInstant().toEpochMilli())));}
			catch(Exception e){status.setText(t("No calendar app available."));}
		});MarketplaceHomeActivity.button(this,body,t("Back"),this::finish);render();
	}
	@Override public void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);b.putString("month",month.toString());b.putString("selected",selected.toString());}
	/**
	 * Returns early if onCreate did not build the views. Each resume redraws, re-syncs and reloads
	 * holidays, and it tries a silent location lookup unless the user fixed the region manually.
	 */
	@Override public void onResume(){super.onResume();if(grid==null)return;render();refresh();loadHolidays();if(!"manual".equals(MarketplaceScheduleHolidays.prefs(this).getString("source","")))locate(false);}

	private void smallButton(LinearLayout parent,String text,Runnable action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextSize(12);button.setTextColor(0xFFF4F7F5);button.setMinWidth(0);parent.addView(button,new LinearLayout.LayoutParams(0,-2,1));button.setOnClickListener(v->action.run());}
	/**
	 * Months outside the years 1900 to 2200 are refused, so the display and the holiday fetch stay
	 * in that range.
	 */
	private void navigate(int delta){YearMonth next=month.plusMonths(delta);if(next.getYear()<1900||next.getYear()>2200)return;month=next;render();loadHolidays();}
	/**
	 * Rebuilds the whole screen from current state: the region line, the header, the six-week grid
	 * and the selected day's details. It is called after every change, so any new state must be
	 * read here.
	 */
	private void render(){
		if(grid==null)return;
		String code=MarketplaceScheduleHolidays.country(this);Locale locale=Locale.forLanguageTag(MarketplaceI18n.language(this));ZoneId zone=MarketplaceScheduleData.zone(this);
		String source=MarketplaceScheduleHolidays.prefs(this).getString("source","estimate");
		// The first line names the country and zone, or asks for a region when the code is empty;
		// the second line says how the region was set and the holiday coverage for the shown year.
		region.setText((code.isEmpty()?t("Choose calendar region"):new Locale("",code).getDisplayCountry(locale)+" · "+zone.getId())+"\n"+t("gps".equals(source)?"Location detected":"manual".equals(source)?"Selected region":"Region estimated from phone timezone")+" · "+MarketplaceScheduleHolidays.coverage(this,code,month.getYear()));
		monthLabel.setText(month.atDay(1).format(DateTimeFormatter.ofPattern("yyyy MMMM",locale)));grid.removeAllViews();
		MarketplaceScheduleData data=new MarketplaceScheduleData(this);JSONObject holidays=MarketplaceScheduleHolidays.days(this,code,month.getYear());
		LinearLayout weekRow=new LinearLayout(this);grid.addView(weekRow);
		// Weeks start on Sunday: column 0 is Sunday, column 6 is Saturday
		for(int i=0;i<7;i++){
			TextView c=new TextView(this);c.setText(DayOfWeek.of(i==0?7:i).getDisplayName(TextStyle.SHORT,locale));c.setGravity(Gravity.CENTER);c.setTextSize(12);c.setTextColor(i==0?0xFFFF8694:i==6?0xFF80BAFF:0xFFC8D8D0);weekRow.addView(c,new LinearLayout.LayoutParams(0,dp(28),1));
		}
		// Turns the ISO weekday (Monday 1 … Sunday 7) into a Sunday-first column. For example, a
		// month starting on Wednesday gives 3, so the cell in week 0, index 3 computes 0*7+3-3+1 =
		// 1.
		int offset=month.atDay(1).getDayOfWeek().getValue()%7;LocalDate today=LocalDate.now(zone);
		// Six rows cover the longest case: a 31-day month starting on Saturday (offset 6) puts day
		// 31 at cell 36, in the sixth row.
		for(int week=0;week<6;week++){
			LinearLayout row=new LinearLayout(this);grid.addView(row);
			for(int index=0;index<7;index++){
				int day=week*7+index-offset+1;
				LinearLayout cellBox=new LinearLayout(this);cellBox.setOrientation(LinearLayout.VERTICAL);cellBox.setGravity(Gravity.CENTER);row.addView(cellBox,new LinearLayout.LayoutParams(0,dp(48),1));
				// Cells before day 1 and after the month end stay as empty boxes, so the columns
				// stay aligned.
				if(day<1||day>month.lengthOfMonth())continue;
				LocalDate date=month.atDay(day);String holiday=holidays.optString(date.toString());
				// Holidays and Sundays share one color, Saturdays get another, and all other days
				// the default.
				TextView number=new TextView(this);number.setText(String.valueOf(day));number.setTextSize(16);number.setGravity(Gravity.CENTER);number.setTextColor(holiday.isEmpty()&&index!=0?index==6?0xFF80BAFF:0xFFF4F7F5:0xFFFF8694);
				cellBox.addView(number,new LinearLayout.LayoutParams(-1,dp(34)));
				// When the selected date is also today, the selected highlight wins.
				if(date.equals(selected))cellBox.setBackgroundColor(0xFF245F4D);else if(date.equals(today))cellBox.setBackgroundColor(0xFF153E30);
				boolean availability=MarketplaceScheduleData.contains(data.activity,date,zone),mission=MarketplaceScheduleData.contains(data.missions,date,zone);
				// Both underlines are always added, transparent when off, so every cell keeps the
				// same height.
				underline(cellBox,availability,0xFF5DF2A1);underline(cellBox,mission,0xFFFF6C80);
				cellBox.setContentDescription(date.toString()+(holiday.isEmpty()?"":" · "+holiday)+(availability?" · "+t("Activity period"):"")+(mission?" · "+t("Accepted Mission period"):""));
				// Selecting a day only redraws; the shown month does not change.
				cellBox.setOnClickListener(v->{selected=date;render();});
			}
		}
		details.removeAllViews();TextView title=MarketplaceHomeActivity.label(this,selected.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)));title.setTextSize(17);details.addView(title);
		// Looked up by the selected date's own year, which can differ from the shown month's year
		// after navigating.
		String holiday=MarketplaceScheduleHolidays.days(this,code,selected.getYear()).optString(selected.toString());
		if(!holiday.isEmpty()){TextView h=MarketplaceHomeActivity.label(this,holiday);h.setTextColor(0xFFFF8694);details.addView(h);}
		boolean any=false;
		for(MarketplaceScheduleRange range:data.activity)if(range.contains(selected,zone)){TextView v=MarketplaceHomeActivity.label(this,t("Activity period")+" · "+range.title+"\n"+period(range,zone));v.setTextColor(0xFF5DF2A1);details.addView(v);any=true;}
		// Mission ranges become buttons that open the mission screen with their id, while activity
		// ranges are plain labels.
		for(MarketplaceScheduleRange range:data.missions)if(range.contains(selected,zone)){Button button=MarketplaceHomeActivity.button(this,details,range.title+"\n"+period(range,zone),()->startActivity(new Intent(this,MarketplaceMissionActivity.class).putExtra("notice_mission_id",range.missionId)));button.setTextColor(0xFFFF6C80);any=true;}
		if(!any)details.addView(MarketplaceHomeActivity.label(this,t("No schedule on this day.")));
	}
	/**
	 * Formats start and end in the schedule zone without the year, e.g. 03/05 09:00 → 03/07 18:00.
	 */
	private String period(MarketplaceScheduleRange range,ZoneId zone){DateTimeFormatter f=DateTimeFormatter.ofPattern("MM/dd HH:mm",Locale.forLanguageTag(MarketplaceI18n.language(this)));return f.format(range.start.atZone(zone))+" → "+f.format(range.end.atZone(zone));}
	private void underline(LinearLayout parent,boolean visible,int color){View line=new View(this);line.setBackgroundColor(visible?color:Color.TRANSPARENT);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(2));p.setMargins(dp(5),dp(1),dp(5),0);parent.addView(line,p);}

	private void refresh(){
		// Skips when a refresh is already running or when MarketplaceAnchorConfig.ready is false.
		if(refreshing||!MarketplaceAnchorConfig.ready(this))return;refreshing=true;status.setText(t("Updating schedule…"));
		// The inbox response is saved before rendering, so render and the widgets read the new
		// data. Any failure keeps the saved data and reports offline. refreshing is cleared in
		// both branches even when the activity is closing.
		worker.execute(()->{try{JSONObject body=MarketplaceMissionClient.call(this,"inbox",new JSONObject());MarketplaceNotices.save(this,body);runOnUiThread(()->{refreshing=false;if(!isFinishing()&&!isDestroyed()){render();MarketplaceWidgetProvider.updateAll(this);status.setText(t("Schedule updated."));}});}
		catch(Exception e){runOnUiThread(()->{refreshing=false;if(!isFinishing()&&!isDestroyed())status.setText(t("Offline. Showing saved schedule."));});}});
	}
	private void loadHolidays(){
		// Without a region there is nothing to fetch. code and year are captured now so the
		// completion can compare them with the current state.
		if(holidayLoading)return;String code=MarketplaceScheduleHolidays.country(this);int year=month.getYear();if(code.isEmpty())return;holidayLoading=true;
		// Reload when region or year changed while this fetch was running
		worker.execute(()->{try{MarketplaceScheduleHolidays.fetch(this,code,year);}catch(Exception ignored){}runOnUiThread(()->{holidayLoading=false;if(!isFinishing()&&!isDestroyed()){render();MarketplaceWidgetProvider.updateAll(this);if(!code.equals(MarketplaceScheduleHolidays.country(this))||year!=month.getYear())loadHolidays();}});});
	}
	private void chooseRegion(){
		EditText input=new EditText(this);input.setSingleLine(true);input.setHint("KR / JP / US …");input.setText(MarketplaceScheduleHolidays.country(this));
		new MarketplaceI18n.ModalBuilder(this).setTitle(t("Calendar region")).setView(input).setNegativeButton(t("Cancel"),null).setPositiveButton(t("Save"),(d,w)->{
			String code=input.getText().toString().trim().toUpperCase(Locale.ROOT);
			// Only codes from Locale.getISOCountries pass. A manual choice stops any pending
			// location lookup, so a GPS result cannot overwrite it.
			if(!Arrays.asList(Locale.getISOCountries()).contains(code)){status.setText(t("Enter a two-letter country code."));return;}stopLocation();MarketplaceScheduleHolidays.select(this,code,"manual");render();loadHolidays();MarketplaceWidgetProvider.updateAll(this);
		}).show();
	}
	private void locate(boolean ask){
		if(locating)return;
		// Either coarse or fine permission is enough for a lookup.
		boolean permission=ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
		// Only a user tap asks for permission; automatic calls from onResume just show a hint.
		if(!permission){if(ask)ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},7430);else status.setText(t("Use Current location to detect calendar region."));return;}
		try{
			manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);boolean precise=ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
			// Prefer the network provider; GPS only with fine location permission
			String provider=manager!=null&&manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)?LocationManager.NETWORK_PROVIDER:manager!=null&&precise&&manager.isProviderEnabled(LocationManager.GPS_PROVIDER)?LocationManager.GPS_PROVIDER:null;
			if(provider==null){status.setText(t("Location unavailable. Choose calendar region."));return;}
			locating=true;listener=new LocationListener(){@Override public void onLocationChanged(Location location){
				// Ignore fixes older than two minutes
				long age=SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos();if(age<0||age>120_000_000_000L)return;stopLocation();
				// Geocoding runs on the worker; any result other than two uppercase letters counts
				// as failure. The code is applied only if the user has not picked a region
				// manually in the meantime.
				worker.execute(()->{try{List<Address> found=new Geocoder(MarketplaceCalendarActivity.this,Locale.getDefault()).getFromLocation(location.getLatitude(),location.getLongitude(),1);String code=found!=null&&!found.isEmpty()?found.get(0).getCountryCode():"";if(code==null||!code.matches("[A-Z]{2}"))throw new Exception();runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()&&!"manual".equals(MarketplaceScheduleHolidays.prefs(MarketplaceCalendarActivity.this).getString("source",""))){MarketplaceScheduleHolidays.select(MarketplaceCalendarActivity.this,code,"gps");render();loadHolidays();MarketplaceWidgetProvider.updateAll(MarketplaceCalendarActivity.this);}});}
				catch(Exception e){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())status.setText(t("Location unavailable. Choose calendar region."));});}});
			}@Override public void onProviderEnabled(String value){}@Override public void onProviderDisabled(String value){}@Override public void onStatusChanged(String provider,int status,Bundle extras){}};
			// An explicit tap resets a manual source to estimate, so the coming fix is allowed to
			// replace the region.
			if(ask)MarketplaceScheduleHolidays.prefs(this).edit().putString("source","estimate").apply();
			// requestSingleUpdate delivers at most one fix on the main looper; the timeout handles
			// the case where none comes.
			manager.requestSingleUpdate(provider,listener,Looper.getMainLooper());handler.postDelayed(locationTimeout,15000);
		}catch(Exception e){stopLocation();status.setText(t("Location unavailable. Choose calendar region."));}
	}
	/**
	 * Can be called repeatedly: it cancels the timeout, unregisters any listener and clears
	 * locating, so a new lookup may start.
	 */
	private void stopLocation(){handler.removeCallbacks(locationTimeout);if(manager!=null&&listener!=null)try{manager.removeUpdates(listener);}catch(Exception ignored){}listener=null;locating=false;}
	/**
	 * Any granted entry retries the lookup as a user request; a denial shows the fallback message.
	 */
	@Override public void onRequestPermissionsResult(int request,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(request,permissions,grantResults);if(request==7430){boolean granted=false;for(int result:grantResults)granted|=result==PackageManager.PERMISSION_GRANTED;if(granted)locate(true);else status.setText(t("Location unavailable. Choose calendar region."));}}
	/**
	 * Location is released on pause so no fix arrives while the screen is hidden. Queued worker
	 * results check isFinishing and isDestroyed before touching views.
	 */
	@Override protected void onPause(){stopLocation();super.onPause();}@Override protected void onDestroy(){worker.shutdown();super.onDestroy();}
}
