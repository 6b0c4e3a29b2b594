/*
 * Checks the bridge calls that use device hardware: GPS, accelerometer, camera capture and barcode
 * scanning. Readings and results reach the page as javascript: calls loaded into the view that
 * asked, which the tests read back with getLastLoadedUrl. Listeners go away on stop, on backHome
 * for GPS and on activity destroy for the accelerometer. Robolectric's location and sensor shadows
 * feed in readings, and receiveResult plays back what the camera or scanner returns.
 */
package com.syvevan.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorsAndCaptureTest extends AppTestCase {

	/**
	 * Builds a GPS-provider Location stamped with the current time.
	 */
	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void gpsFixesGoToTheAskingViewUntilStoppedOrQuit() {
		AndroidWeb act = start();
		ShadowLocationManager gps = shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE));
		bridge(act.webView).openView("map", "http://127.0.0.1:1/map.htm", 0, 0, 100, 100);
		// Child 1 of mainLayout is the map view opened just before.
		TlsWebView view = (TlsWebView) ((android.view.ViewGroup) act.findViewById(R.id.mainLayout)).getChildAt(1);
		TlsJavaScriptInterface page = bridge(view);

		// startGPS returns false while the GPS provider is off and true once it is on.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(page.startGPS());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(page.startGPS());
		gps.simulateLocation(fix(22.5, 114.25));
		shadowOf(act.getMainLooper()).idle();
		assertEquals("javascript:onGPSLocation(22.5, 114.25)", shadowOf(view).getLastLoadedUrl());
		// Only the view that asked gets the location call; the main view still shows the server
		// URL.
		assertEquals(serverURL, shadowOf(act.webView).getLastLoadedUrl());

		// After stopGPS, a new location is not delivered, so the view's last URL is unchanged.
		page.stopGPS();
		gps.simulateLocation(fix(1, 2));
		shadowOf(act.getMainLooper()).idle();
		assertEquals("javascript:onGPSLocation(22.5, 114.25)", shadowOf(view).getLastLoadedUrl());

		assertTrue(page.startGPS());
		// backHome removes the location listener even while GPS is running.
		page.backHome();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void accelerometerReadingsGoToThePageUntilStopped() {
		AndroidWeb act = start();
		SensorManager manager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		// The accelerometer is added to the shadow manager so startAccelerometer has a sensor to
		// register for.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		TlsJavaScriptInterface page = bridge(act.webView);

		page.startAccelerometer();
		// The three axis values reach the page in the order given.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, -1.0f, 9.75f }).build());
		assertEquals("javascript:onAccelerometer(0.5, -1.0, 9.75)", shadowOf(act.webView).getLastLoadedUrl());
		page.stopAccelerometer();
		assertTrue(sensors.getListeners().isEmpty());

		page.startAccelerometer();
		// Destroying the activity removes a listener that is still running.
		controller.destroy();
		assertTrue("onDestroy stops the accelerometer", sensors.getListeners().isEmpty());
	}

	@Test
	public void photoIsTakenIntoDcimCameraAndItsPathSentOnlyWhenTaken() {
		// The images index provider is set up before start so the capture's row can be inserted
		// and queried.
		Robolectric.setupContentProvider(MediaIndexProvider.class, "media");
		AndroidWeb act = start();
		ShadowActivity shadow = shadowOf(act);
		bridge(act.webView).takePhoto();
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// EXTRA_OUTPUT is a content URI whose id finds the index row, and that row's path lies in
		// DCIM/Camera with a .jpg name.
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Cursor row = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
				"_id = ?", new String[] { String.valueOf(ContentUris.parseId(output)) }, null);
		assertTrue(row.moveToFirst());
		File photo = new File(row.getString(0));
		row.close();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), photo.getParentFile());
		assertTrue(photo.getName().endsWith(".jpg"));

		// A cancelled capture sends nothing, so the main view still shows the server URL.
		shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(serverURL, shadowOf(act.webView).getLastLoadedUrl());
		shadow.receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("javascript:onPhotoTaken('" + photo.getPath() + "')", shadowOf(act.webView).getLastLoadedUrl());
	}

	@Test
	public void barcodeTextGoesToThePageAndMissingScannerIsToldNotCrashed() {
		AndroidWeb act = start();
		ShadowActivity shadow = shadowOf(act);
		bridge(act.webView).scanBarcode();
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		// The scan is requested with the ZXing SCAN action.
		assertEquals("com.google.zxing.client.android.SCAN", intent.getAction());
		// The SCAN_RESULT extra is passed to onBarcodeScanned unchanged.
		shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("javascript:onBarcodeScanned('4006381333931')", shadowOf(act.webView).getLastLoadedUrl());

		// With no scanner installed, scanBarcode shows the no_viewer_found toast instead of
		// throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		bridge(act.webView).scanBarcode();
		assertEquals(act.getString(R.string.no_viewer_found), ShadowToast.getTextOfLatestToast());
	}
}
