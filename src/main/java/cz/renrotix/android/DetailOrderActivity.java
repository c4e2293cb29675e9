/*
 * Shows one offer in detail. onCreate posts the offer id from the intent to "offers/detail", and
 * the callback parses the returned offer with Gson and stores it in MyApplication. On the UI
 * thread it then fills the texts, the description web view, the contacts, the image and the map. A
 * Timer rewrites the order time line once a second: the fields paused and isFirst decide whether
 * the load callback or onResume starts it, and onPause, onStop and the continue button cancel it.
 * The action bar stays hidden until the offer arrives, and the continue button leads to the
 * variant step or the first order step.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import cz.renrotix.classes.PepaHistorii;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.enums.Tags;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DetailOrderActivity extends BaseFragmentActivity {

	/**
	 * Hidden in onCreate and shown only after the loaded offer's title has been put into its
	 * custom view.
	 */
	ActionBar bar;
	Long time = null;
	/**
	 * Drives refresh once a second. It is replaced by a new Timer whenever ticking restarts,
	 * because a cancelled Timer cannot be scheduled again.
	 */
	Timer t = new Timer();
	/**
	 * True from onPause to onResume; an offer that loads meanwhile leaves its ticks to onResume.
	 */
	boolean paused;
	
	/**
	 * Writes the order time label followed by the offer's GetTimeToOffer text. A null offer leaves
	 * the text unchanged. The timer tasks call this on the UI thread.
	 */
	private void refresh(PepaOffer actualPepaOffer)
	{
		if (actualPepaOffer != null) {
			((TextView) findViewById(R.id.order_detail_time)).setText(getString(R.string.order_time)+" "+actualPepaOffer.GetTimeToOffer());
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Stops ticking while the screen is not in front; after the first resume, every later
		// onResume starts a fresh Timer.
		t.cancel();
	}
	@Override
	protected void onStop() {
		super.onStop();
		t.cancel();
	}
	GoogleMap googleMap;
	SupportMapFragment map;
	/**
	 * Stays null if onCreate's set-up branch is skipped. It is true until the first onResume,
	 * which starts no timer because the load callback does that.
	 */
	Boolean isFirst;
	/**
	 * Read from the intent extra "from"; when it is true, the price text gets the prefix "od ".
	 */
	Boolean isFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_order);
		// When MyApplication.restart returns true, none of the set-up below runs, so bar, map,
		// googleMap and isFirst stay null.
		if (!MyApplication.restart(this)) {
			MyUtils.dissmisAllProgressBars(this);
			bar = MyUtils.setActionBar(this);
			bar.hide();
			isFirst = true;
			((ImageView) bar.getCustomView().findViewById(R.id.action_back))
					.setVisibility(View.VISIBLE);
			((ImageView) bar.getCustomView().findViewById(R.id.action_back))
					.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							finish();
						}
					});
	
			final WebView webview = (WebView) findViewById(R.id.detail_subtext2);
			webview.setBackgroundColor(Color.parseColor("#f6f4e5"));
			isFrom = getIntent().getBooleanExtra("from", false);
	
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map));
			// getMap may return null: the settings are guarded here, and the marker code hides the
			// map then.
			googleMap = map.getMap();
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				// With all gestures off, the map cannot be panned or zoomed by touch, while taps
				// still reach the click listeners set after loading.
				googleMap.getUiSettings().setAllGesturesEnabled(false);
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
			try {
				JSONObject main = new JSONObject();
				// The request body is {"offer_id": id}; a missing "id" extra sends 0.
				main.put("offer_id", getIntent().getLongExtra("id", 0));
				// The callback dismisses the progress bars again on each of its paths and once
				// more at its end, and so does the catch below.
				MyUtils.showProgressBar(this);
				MyHttpClient.post(this, "offers/detail", main, new MyAsyncLisener() {
	
					@Override
					public void onComplete(JSONObject data) {
						MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
						if (data != null) {
							MyUtils
									.dissmisAllProgressBars(DetailOrderActivity.this);
							try {
								// A false success flag only dismisses the progress bars, leaving
								// the layout unfilled and the action bar hidden.
								if (data.getBoolean(Tags.SUCCESS.toString())) {
									JSONObject offer = data.getJSONObject(Tags.OFFER
											.toString());
									Gson gson = new Gson();
									// Gson maps the offer JSON onto PepaOffer. The result becomes
									// MyApplication's actual offer, which the continue button and
									// onResume's ticks read back.
									final PepaOffer pepaOffer = gson.fromJson(
											offer.toString(), PepaOffer.class);
									((MyApplication) getApplicationContext())
											.setActualPepaOffer(pepaOffer);
	
									// All view updates for the loaded offer run on the UI thread.
									DetailOrderActivity.this.runOnUiThread(new Runnable(){
	
										@Override
										public void run() {
											// The voucher end is read as "YYYY-MM-DD hh:mm:ss":
											// the part before the first space is split on "-" and
											// shown as DD.MM.YYYY.
											String[] voucherEnd = pepaOffer.getVoucherEnd().getDate().split(" ");
											voucherEnd = voucherEnd[0].split("-");
	
											((RobotoTextView) findViewById(R.id.order_detail_voucher_end))
											.setText(getString(R.string.voucher_end)+" "+voucherEnd[2]+"."+voucherEnd[1]+"."+voucherEnd[0]);
											// When there is at least one image, the gallery icon
											// is shown and a tap on the main image opens
											// GalleryActivity; otherwise neither happens.
											if (pepaOffer.getImages() != null && pepaOffer.getImages().size() != 0) {
											((ImageView) findViewById(R.id.gallery)).setVisibility(View.VISIBLE);
											((ImageView) findViewById(R.id.detail_image)).setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													startActivity(new Intent(DetailOrderActivity.this, GalleryActivity.class));
												}
											});
											}
											((TextView) findViewById(R.id.detail_subtext)).setText(pepaOffer.getShortDescription());
	
											webview.getSettings().setJavaScriptEnabled(true);
											// The long description is rendered as UTF-8 HTML with
											// an empty base URL, with the JavaScript setting from
											// the line above.
											webview.loadDataWithBaseURL("", pepaOffer.getLongDescription(), "text/html", "UTF-8", "");
	
											((TextView) findViewById(R.id.price_count)).setText((isFrom?"od ":"")+((int)pepaOffer.getPrice().getAmount())+" "+pepaOffer.getPrice().getCurrency());
											((TextView) findViewById(R.id.sale_percent)).setText(Math.round(100-pepaOffer.getPrice().getAmount()/(pepaOffer.getHighPrice().getAmount()/100))+"%");
											((TextView) findViewById(R.id.last_price)).setText(getString(R.string.last_price)+" "+((int)pepaOffer.getHighPrice().getAmount())+pepaOffer.getHighPrice().getCurrency());
											((TextView) findViewById(R.id.order_detail_take)).setText(getString(R.string.order_take)+" "+pepaOffer.getPurchasedCount()+"x");
											// The texts above cast amounts to int. The sale
											// percent is 100 minus the price as a share of the
											// high price, rounded: for price 300 and high price
											// 1000, 1000/100 = 10 and 300/10 = 30, so the text is
											// "70%". Without a contact, the whole contacts layout
											// is hidden.
											if (pepaOffer.getContact() == null) {
												((LinearLayout)findViewById(R.id.contacts_layout)).setVisibility(View.GONE);
											}
											else {
												
												// The address block appears when any of the seven
												// contact fields is non-empty; otherwise the address
												// text and the divider line are hidden. The web text
												// gets LinkMovementMethod so that any link spans in
												// it respond to taps.
												if (!pepaOffer.getContact().getCity().isEmpty()
														|| !pepaOffer.getContact().getCompany().isEmpty()
														|| !pepaOffer.getContact().getEmail().isEmpty()
														|| !pepaOffer.getContact().getPhone().isEmpty()
														|| !pepaOffer.getContact().getStreet().isEmpty()
														|| !pepaOffer.getContact().getWeb().isEmpty()
														|| !pepaOffer.getContact().getZip().isEmpty()) {
													String address = "";
													address+="<font color='black'><b>"+pepaOffer.getContact().getCompany()+"</b></font>";
													// A comma follows the street only when the street is
													// non-empty: street S, zip Z and city C give "S,Z
													// C", and an empty street gives "Z C".
													address+="<br>"+(pepaOffer.getContact().getStreet().isEmpty()?"":pepaOffer.getContact().getStreet()+",")+pepaOffer.getContact().getZip()+" "+pepaOffer.getContact().getCity();
													address+="<br>";
													address+="<br>Telefon: "+pepaOffer.getContact().getPhone();
													address+="<br>Email: "+pepaOffer.getContact().getEmail();
													((TextView)findViewById(R.id.order_detail_address)).setText(Html.fromHtml(address.trim()));
													((TextView)findViewById(R.id.order_detail_address)).setLineSpacing(2f,1f);
													((TextView)findViewById(R.id.order_detail_web)).setMovementMethod(LinkMovementMethod.getInstance());
													((TextView)findViewById(R.id.order_detail_web)).setText(pepaOffer.getContact().getWeb());
												}
												else {
													((TextView)findViewById(R.id.order_detail_address)).setVisibility(View.GONE);
													findViewById(R.id.detail_order_line).setVisibility(View.GONE);
												}
											}
	
	
											MyUtils.ImageLoaderLoadImage(pepaOffer.getImage(), (ImageView) findViewById(R.id.detail_image), DetailOrderActivity.this);
	
											// Tick each second, in place of any ticks of a resume; a screen that is paused
											// leaves them to onResume
											t.cancel();
											if (!paused) {
												t = new Timer();
												t.schedule(
												new TimerTask() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																// Uses pepaOffer from this load, whereas the ticks
																// started by onResume read the offer from
																// MyApplication.
																refresh(pepaOffer);
															}
														});
													}
												}, 
												0, 1000

												);
											}
	
											// The bar becomes visible only here, and its title is
											// set to the offer title at 18sp.
											bar.show();
	
											((RobotoTextView) bar.getCustomView().findViewById(
													R.id.action_main_text)).setTextSize(
													TypedValue.COMPLEX_UNIT_SP, 18);
											((RobotoTextView) bar.getCustomView().findViewById(
													R.id.action_main_text)).setText(pepaOffer
													.getTitle());
	
	
											((Button) findViewById(R.id.continue_button))
													.setOnClickListener(new View.OnClickListener() {
	
														@Override
														public void onClick(View v) {
															// Ticking stops when the user leaves for the order
															// steps; onResume restarts it on return.
															t.cancel();
															// The offer is read back from MyApplication rather
															// than from pepaOffer. A non-empty variants list
															// leads to OrderStepVariantsActivity, and a null or
															// empty one leads to OrderStepOneActivity with type
															// 0.
															if (((MyApplication) getApplicationContext()).getActualPepaOffer().getVariants() != null && ((MyApplication) getApplicationContext()).getActualPepaOffer().getVariants().size()!= 0) {
																
																startActivity(new Intent(
																		DetailOrderActivity.this,
																		OrderStepVariantsActivity.class));
																// On each press, only the first variant's value is
																// set true and every other variant's is set false.
																for (int i = 0; i < ((MyApplication) getApplicationContext()).getActualPepaOffer().getVariants().size(); i++) {
																	((MyApplication) getApplicationContext()).getActualPepaOffer().getVariants().get(i).setValue(i==0);
																}
															}
															else {
																startActivity(new Intent(DetailOrderActivity.this, OrderStepOneActivity.class).putExtra("type", 0));									
															}
														}
													});
											
											// Besides a map and a contact with GPS, both latitude
											// and longitude must be non-zero, so a point lying
											// exactly on the equator or the prime meridian also
											// hides the map.
											if (googleMap != null && pepaOffer.getContact() != null && pepaOffer.getContact().getGps() != null && pepaOffer.getContact().getGps().getLatitude() != 0 && pepaOffer.getContact().getGps().getLongtitude() != 0) {
	
												LatLng loc = new LatLng(pepaOffer.getContact().getGps().getLatitude(), pepaOffer.getContact().getGps().getLongtitude());
												// Updates the location and zoom of the MapView 
	
												googleMap.addMarker(new MarkerOptions().position(loc));
	
	
												// Centres on the offer at zoom 12; moveCamera below
												// applies this without animation.
												CameraPosition cameraPosition = new CameraPosition.Builder()
												.target(loc)
												.zoom(12)
												.build();
	
												googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	
													@Override
													public void onMapClick(LatLng point) {
														// A map tap and a marker tap both start ACTION_VIEW
														// with a geo URI whose query is the offer's
														// coordinates.
														Uri uri = Uri.parse("geo:0,0?q="+pepaOffer.getContact().getGps().getLatitude()+","+pepaOffer.getContact().getGps().getLongtitude());
														Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														startActivity(intent);
													}
												});
	
												googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	
					
													@Override
													public boolean onMarkerClick(Marker marker) {
														Uri uri = Uri.parse("geo:0,0?q="+pepaOffer.getContact().getGps().getLatitude()+","+pepaOffer.getContact().getGps().getLongtitude());
														Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														startActivity(intent);
														// Returning true consumes the marker tap, so the
														// map's default marker behaviour, such as the info
														// window and camera move, does not run.
														return true;
													}
												});
	
												googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
											}
											else {
												map.getView().setVisibility(View.GONE);
												findViewById(R.id.detail_order_line).setVisibility(View.GONE);
											}
											MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
											// A background thread waits 100 ms and then, on the UI
											// thread, scrolls the root ScrollView to its top and
											// dismisses the progress bars. If the sleep throws,
											// the bars are only dismissed and the trace is
											// printed.
											Thread thread = new Thread(new Runnable(){
	
												@Override
												public void run() {
													try {
														Thread.sleep(100);
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																((ScrollView) findViewById(R.id.root))
																.fullScroll(View.FOCUS_UP);
																MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
															}
														});
													} catch (Exception e) {
														MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
														e.printStackTrace();
													}
	
												}
	
												
												});
											thread.start();
										}
									});
								} else {
									MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
								}
							} catch (Exception e) {
								MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
								e.printStackTrace();
							}
						} else {
							MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
						}
						MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
					}
				});
			} catch (Exception e) {
				MyUtils.dissmisAllProgressBars(DetailOrderActivity.this);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first, so a load callback that finishes after this resume starts the ticks
		// itself.
		paused = false;

		// On each resume that gets past the restart check, the chosen variant is cleared and the
		// history is replaced by a new PepaHistorii, so anything picked on later screens is
		// dropped on return.
		if (!MyApplication.restart(this)) {
			((MyApplication) getApplicationContext()).setActualVariant(null);
			((MyApplication) getApplicationContext()).setHistorii(new PepaHistorii());
			// A null here means onCreate skipped its set-up; the resume is then treated as the
			// first one.
			if (isFirst == null) {
				isFirst = true;
			}
			// The first resume after onCreate starts no timer because the load callback does.
			// Later resumes tick with MyApplication's offer, which refresh ignores while it is
			// null.
			if (isFirst) {
				isFirst = false;
			} else {

				// Tick each second
				t = new Timer();
				t.schedule(
				new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refresh( ((MyApplication) getApplicationContext()).getActualPepaOffer());
							}
						});
					}
				}, 
				0, 1000

				);
			}
		}
	}

}
