/*
 * Lets the user pick a sort option and a distance, both starting from the values saved in
 * MyApplication. One of four rows or checkboxes selects the sort, and a SeekBar sets the distance.
 * The filter button writes both values to MyApplication and to preferences, sets result code 2 and
 * finishes, while the back arrow finishes without saving. When a drag ends, the GPS provider is
 * checked and a dialog offers the location settings if it is off. onPause records, in a static
 * flag read once through showMessage, whether GPS is off while the saved distance is below
 * INFINITE.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

public class FilterActivity extends BaseActivity {

	/**
	 * A distance at or above this value reads as "∞ km". onPause sets the message flag only for
	 * saved distances below it.
	 */
	public static final int INFINITE = 50;
	/**
	 * Indexed by sort option: 0 is low_checkbox, 1 high_checkbox, 2 best_sell_checkbox and 3
	 * newest_checkbox.
	 */
	CheckBox[] boxes;
	Integer distance = 1;
	Integer option = 1;
	TextView TextViewDistance;

	/**
	 * Checks only boxes[i] and unchecks the rest. An i outside 0..3 leaves every box unchecked but
	 * is still stored in option.
	 */
	void setOption(int i) {
		for (int j = 0; j < boxes.length; j++) {
			boxes[j].setChecked(j==i);
		}
		option = i;
	}

	/**
	 * Zero is raised to 1, so the smallest distance is 1 km. For example, progress 0 shows "1 km",
	 * 12 shows "12 km", and 50 or more shows "∞ km" while the number itself is stored.
	 */
	void setDistance(int w) {
		if (w == 0) {
			w = 1;
		}
		TextViewDistance.setText((w >= INFINITE?"∞":w)+" km");
		
		distance = w;
	}

	ActionBar abar;

	private static final long MIN_MSG_PERIOD = 3000;
	private long lastMsgTime = 0;
	
	/**
	 * Static, so it outlives this activity; onPause sets it and the first later showMessage call
	 * clears it.
	 */
	private static boolean message = false;

	
	/**
	 * Returns the flag and resets it, so each true value set by onPause is reported only once.
	 */
	public static boolean showMessage()
	{
		boolean result = message;
		message = false;
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);
		boxes = new CheckBox[] { (CheckBox) findViewById(R.id.low_checkbox), (CheckBox) findViewById(R.id.high_checkbox),
				(CheckBox) findViewById(R.id.best_sell_checkbox), (CheckBox) findViewById(R.id.newest_checkbox) };
		TextViewDistance = (TextView) findViewById(R.id.distance);
		abar = MyUtils.setActionBar(this);
		// The saved values are shown directly. setProgress below does not reach setDistance,
		// because onProgressChanged ignores changes the user did not make.
		setOption(((MyApplication) getApplicationContext()).getSortBy());
		setDistance(((MyApplication) getApplicationContext()).getFilterDistance());
		SeekBar bar = (SeekBar) findViewById(R.id.seekbar_bar);
		bar.setProgress(((MyApplication) getApplicationContext()).getFilterDistance());

		((ImageView) abar.getCustomView().findViewById(R.id.action_back))
				.setVisibility(View.VISIBLE);
		((ImageView) abar.getCustomView().findViewById(R.id.action_back))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Leaves without saving and without setting a result code.
						finish();
					}
				});
		
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		
		((RobotoTextView) abar.getCustomView().findViewById(R.id.action_main_text))
		.setText(R.string.filter_sale);
		
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// GPS is checked each time a drag ends, so every drag made while GPS is off opens
				// another dialog.
				boolean enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
				if (!enabled) { 
					buildAlertMessageNoGps();
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					setDistance(progress);
				}
			}
		});
		
		((RelativeLayout) findViewById(R.id.relativeLayout1)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOption(0);
			}
		});
		
		((RelativeLayout) findViewById(R.id.relativeLayout2)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setOption(1);
				}
			});
		
		findViewById(R.id.relativeLayout3).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setOption(2);
				}
			});
		
		findViewById(R.id.relativeLayout4).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setOption(3);
				}
			});
		
		// A tap toggles the checkbox first, and setOption then checks it again, so a checked box
		// cannot be unchecked by tapping it.
		findViewById(R.id.low_checkbox) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOption(0);
			}
		});
		
		findViewById(R.id.high_checkbox) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOption(1);
			}
		});
		
		findViewById(R.id.best_sell_checkbox) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOption(2);
			}
		});
		
		findViewById(R.id.newest_checkbox) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setOption(3);
			}
		});
		// Only this button saves. Sort and distance go to MyApplication and, as strings, to
		// preferences under "filter_sort_by" and "filter_distance", and result code 2 is returned
		// to the caller.
		findViewById(R.id.filter_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MyApplication) getApplicationContext()).setSortBy(option);
						((MyApplication) getApplicationContext()).setFilterDistance(distance);
						MyUtils.SavePreferences("filter_sort_by", option+"", FilterActivity.this);
						MyUtils.SavePreferences("filter_distance", distance+"", FilterActivity.this);
						setResult(2);
						finish();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * The dialog cannot be dismissed by back or by an outside touch. "Yes" closes it and opens the
	 * system location source settings, and "no" only closes it.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.gps_enable)
	           .setCancelable(false)
	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               	   FilterActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                    
	               }
	           })
	           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		   // Uses the distance saved in MyApplication, not the unsaved slider value. For example,
		   // a saved 10 with GPS off sets message true, while a saved 50 never does.
		   LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			boolean enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	    
		   message = !enabled&&((MyApplication) getApplicationContext()).getFilterDistance()<INFINITE;
	}
}
