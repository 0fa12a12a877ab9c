/*
 * Shows the latest sensor readings for the visible map area as clustered markers on a Google Map,
 * with a detail window for each station. Once the map is ready, the camera is centred on the last
 * saved location, and a background task fetches readings for the visible bounds over HTTP and
 * parses the JSON with Gson. A successful result replaces phenomenaGroupedByCategory, the shared
 * category → URI → readings grouping, and is turned into one MarkerItem per URI for the
 * ClusterManager. The renderer, the info window adapter and drawMarkers all read that same
 * grouping, so it must be set before they run. The mapInfoActive flag is set when a detail window
 * is built and cleared when it is clicked.
 */
package org.sytabex.android.datalogger;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import org.sytabex.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.sytabex.android.datalogger.model.Phenomena;
import org.sytabex.android.datalogger.model.PhenomenaGroupedByCategory;
import org.sytabex.android.datalogger.model.PhenomenaGroupedByURI;
import org.sytabex.android.datalogger.model.dto.CommonResponse;
import org.sytabex.android.datalogger.model.dto.PhenomenaResponse;
import org.sytabex.android.datalogger.model.dto.ResponseStatusCode;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.datalogger.ui.model.MarkerItem;
import org.sytabex.android.datalogger.util.DebugUtil;
import org.sytabex.android.util.logging.Logger;

/**
 * The activity itself is the map-ready callback and all four cluster listeners, and onMapReady
 * registers it on the ClusterManager.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<MarkerItem>, 
														ClusterManager.OnClusterInfoWindowClickListener<MarkerItem>, ClusterManager.OnClusterItemClickListener<MarkerItem>,
														ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem> {

	private static final Logger logger = Logger.getLogger(MapsActivity.class);

	/**
	 * Alias of the activity kept for building the Geocoder in onMapReady.
	 */
	private final Context activityContext = this;
	private GoogleMap googleMap;
	private Geocoder geocoder;
	private ClusterManager<MarkerItem> clusterManager;
	/**
	 * Non-null while a fetch is running: executeTask starts a new fetch only when this is null,
	 * and doInBackground sets it back to null at its end, so refresh taps during a fetch do
	 * nothing.
	 */
	private FetchPhenomenaTask task;
	/**
	 * Latest successful results, replaced in onPostExecute. Its getMap is keyed by category, and
	 * each PhenomenaGroupedByURI maps a URI to that station's readings.
	 */
	private PhenomenaGroupedByCategory phenomenaGroupedByCategory;
	/**
	 * Set to true when getInfoContents builds a detail view and reset when that window is clicked;
	 * while it is true, drawMarkers leaves the map as it is.
	 */
	private boolean mapInfoActive = false;
	/**
	 * Six decimals for coordinates and two for altitude; for example 33.6404951 gives "33.640495"
	 * and 12.3 gives "12.30".
	 */
	private final DecimalFormat locationFormatter = new DecimalFormat("###0.000000");
	private final DecimalFormat altitudeFormatter = new DecimalFormat("###0.00");
	
	CameraPosition lastPosition = null;
	
	/**
	 * Filled by MarkerRenderer.onClusterItemRendered and keyed by Marker id, so that
	 * getInfoContents can get from a tapped marker back to its category and URI.
	 */
	private TreeMap<String, MarkerItem> marker2MarkerItemMap = new TreeMap<String, MarkerItem>();
	/**
	 * Written by drawMarkers as marker id → "category:uri" (for example "weather:" followed by the
	 * URI) and cleared on each redraw.
	 */
	private TreeMap<String, String> markerPhenomenaMap = new TreeMap<String, String>(); 
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

        // The map arrives later through onMapReady, so googleMap stays null until then, which
        // onRefreshClick checks for.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
	}

	
	@Override
	protected void onResume() {
		logger.d("onResume");
		super.onResume();
		// A missing connection is only logged here; the fetch itself reports any failure through
		// onPostExecute.
		if (AppManager.getNetworkState() != NetworkInfo.State.CONNECTED) {
			logger.i("No network connection.");
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	@Override
	public void onMapReady(GoogleMap map) {
		logger.e("***** onMapReady");
		
		// The Geocoder is created here, alongside the map, for the reverse lookups in getLocality.
		this.googleMap = map;
		this.geocoder = new Geocoder(activityContext);
		
		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setMyLocationButtonEnabled(true);
		
		// Tell Google Maps that we want to hand off events related to clusters.
		clusterManager = new ClusterManager<MarkerItem>(this, googleMap);
		// The ClusterManager receives camera, marker and info-window events so it can re-cluster
		// and route clicks to the listeners set below.
		googleMap.setOnCameraChangeListener(clusterManager);
		googleMap.setOnMarkerClickListener(clusterManager);
		googleMap.setOnInfoWindowClickListener(clusterManager);
		googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
		clusterManager.setRenderer(new MarkerRenderer(googleMap, clusterManager));
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterInfoWindowClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setOnClusterItemInfoWindowClickListener(this);
		clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new InfoWindowAdapter());
		// Clicking an open detail window closes it and lets drawMarkers redraw again.
		clusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				logger.d("onInfoWindowClick()");
				marker.hideInfoWindow();
				mapInfoActive = false;
			}
		});
        
		LatLng latlon;
		// A saved location is used when there is one; otherwise the camera starts at fixed
		// coordinates.
		Location lastLocation = SettingsManager.getLastLocation();
        if (lastLocation != null) {
        	latlon = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        else {
        	latlon = new LatLng(33.640495, -117.844961);
        }
       
        // The camera is moved before executeTask, so the bounds it reads from the projection
        // surround the chosen centre at zoom 8.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, 8) );
        executeTask(googleMap);
	}
	

	/**
	 * Zooms to fit every item in the tapped cluster, with 100 px padding. Any exception from the
	 * camera update is caught and printed, so a failed zoom leaves the camera where it is.
	 */
	@Override
	public boolean onClusterClick(Cluster<MarkerItem> cluster) {
		logger.d("onClusterClick()");
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (MarkerItem item: cluster.getItems()) {
			builder.include(item.getPosition());
		}
		LatLngBounds bounds = builder.build();
		try {
		    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Returning true consumes the tap, so the default behaviour for the cluster marker does
		// not run.
		return true;
	}

	
	@Override
	public void onClusterInfoWindowClick(Cluster<MarkerItem> cluster) {
		logger.d("onClusterInfoWindowClick()");
	}

	
	/**
	 * Returning false lets the default marker behaviour run, which opens the info window and in
	 * turn calls InfoWindowAdapter.getInfoContents.
	 */
	@Override
	public boolean onClusterItemClick(MarkerItem item) {
		String category = item.getCategory();
		String uri = item.getUri();
		logger.d("onClusterItemClick(): category=" + category + "; uri=" + uri); 
		return false;
	}

	
	@Override
	public void onClusterItemInfoWindowClick(MarkerItem item) {
		logger.d("onClusterItemInfoWindowClick()");
	}

	
	/**
	 * Fetches again for the current visible bounds. It is ignored before the map is ready, and
	 * executeTask also ignores it while a fetch is still running.
	 */
	public void onRefreshClick(View view) {
		if (this.googleMap != null) {
			executeTask(googleMap);
		}
	}
	
	
	/**
	 * For latitude 33.6404951, longitude -117.8449612 and altitude 12.3, this returns "33.640495,
	 * -117.844961; 12.30m".
	 */
	private String formatLocationWithAltitude(Phenomena phenomena) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.locationFormatter.format(phenomena.getLatitude())).append(", ");
		sb.append(this.locationFormatter.format(phenomena.getLongitude())).append("; ");
		sb.append(this.altitudeFormatter.format(phenomena.getAltitude())).append('m');
		return sb.toString();
	}
	

	/**
	 * Turns unit codes into display symbols. The dimension test comes first, so any temperature,
	 * dew-point or heat-index dimension gets a degree sign before its units (units "C" give "°C").
	 * Otherwise "bearing" gives "°", "uT" gives "μT" and "uSv" gives "μSv", and any other units
	 * are returned unchanged.
	 */
	private String formatUnits(Phenomena phenomena) {
		String dimension = phenomena.getDimension();
		String units = phenomena.getUnits();
		StringBuilder sb = new StringBuilder();
		if (dimension.endsWith("temperature") || dimension.endsWith("dew-point") || dimension.endsWith("heat-index")) {
			sb.append('\u00b0').append(units);
		}
		else if (units.equals("bearing")) {
			sb.append('\u00b0');
		}
		else if (units.equals("uT")) {
			sb.append('\u03bc').append('T');
		}
		else if (units.equals("uSv")) {
			sb.append('\u03bc').append("Sv");
		}
		else {
			sb.append(units);
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the locality already stored on the reading; otherwise it asks the Geocoder for one
	 * address at the reading's position and stores that address's locality on the reading, so
	 * later calls skip the lookup. An IOException returns null, which makes the caller hide the
	 * locality field. No result returns "" without storing it, so the lookup runs again on the
	 * next call.
	 */
	private String getLocality(Phenomena phenomena) {
		String locality = phenomena.getLocality();
		if (locality == null) {
			List<Address> list = null;
			try {
				list = this.geocoder.getFromLocation(phenomena.getLatitude(), phenomena.getLongitude(), 1);
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
	        if (list != null && list.size() >= 1) {
	            Address address = list.get(0);
	            locality = address.getLocality();
	            phenomena.setLocality(locality);
	        }
	        else {
	        	locality = "";
	        }
		}
		return locality;
	}
	
	
	/**
	 * Draws one plain marker per URI directly on the map, after clearing it, using the same icon
	 * rules as resolveResourceId. Nothing is drawn when there is no data yet or while a detail
	 * window is active.
	 */
	private void drawMarkers() {
        if (phenomenaGroupedByCategory == null) {
        	logger.d("phenomenaGroupedByCategory == null");
        }
        else if (!mapInfoActive) {
            googleMap.clear();
            this.markerPhenomenaMap.clear();
        	
        	Map<String, PhenomenaGroupedByURI> categories = phenomenaGroupedByCategory.getMap();
        	for (String category: categories.keySet()) {
        		logger.d("category=" + category);
        		PhenomenaGroupedByURI phenomenaGroupedByURI = categories.get(category);
        		Map<String, Map<String, Phenomena>> uriMap = phenomenaGroupedByURI.getMap();
        		for (String uri: uriMap.keySet()) {
        			Map<String, Phenomena> phenomenaMap = uriMap.get(uri);
        			ArrayList<Phenomena> phenomenaList = new ArrayList<Phenomena>(phenomenaMap.values());
        			// The first reading in the URI's map stands for the whole station; it supplies
        			// the position, the station id and the dimension.
        			Phenomena phenomena = phenomenaList.get(0);
        			String dimension = phenomena.getDimension();
        			String stationId = phenomena.getStationId();
        			// Station-id rules come before category rules, so a "NOAA.NDBC" station gets
        			// the buoy icon even in the weather category. A value of 0 means no rule
        			// matched, and the marker keeps the default pin.
        			int resid = 0;
        			if (stationId.startsWith("NOAA.NDBC")) {
        				resid = R.drawable.icon_buoy_24x24;
        			}
        			else if (stationId.contains("AIRPORT")) {
        				resid = R.drawable.icon_airport_25x25;
        			}
        			else if (stationId.startsWith("Sytabex")) {
        				resid = R.drawable.icon_sytabex_24x24;
        			}
        			else if (stationId.startsWith("DECO")) {
        				// A DECO station gets the radiation icon if any of its readings has a
        				// dimension starting with "radiation", and the environment icon otherwise.
        				for (Phenomena p: phenomenaList) {
        					if (p.getDimension().startsWith("radiation")) {
        						resid = R.drawable.icon_radioactive_24x24;
        						break;
        					}
        				}
        				if (resid == 0) {
        					resid = R.drawable.icon_environment_25x25;
        				}
        			}
        			else if (category.equals("environment")) {
        				resid = R.drawable.icon_environment_25x25;
        			}
        			else if (category.equals("seismic")) {
        				resid = R.drawable.icon_seismic_24x24;
        			}
        			else if (category.equals("weather")) {
        				resid = R.drawable.icon_weather_25x25;
        			}
        			logger.d("resid=" + resid);
        			
        			LatLng latlon = new LatLng(phenomena.getLatitude(), phenomena.getLongitude());
        			Marker marker;
					if (resid > 0) {
						BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resid);
		        		logger.d("icon=" + icon);
						marker = googleMap.addMarker(new MarkerOptions()
			    		.position(latlon)
			    		.title(phenomena.getStationId())
			    		.icon(icon));
            		}
        			else {
						marker = googleMap.addMarker(new MarkerOptions()
        	    		.position(latlon)
        	    		.title(phenomena.getStationId()));
        			}
        			
        			// Records which category and URI each drawn marker came from.
        			markerPhenomenaMap.put(marker.getId(), category + ":" + uri);
        		}
        	}
        }
	}
	
	
	private int resolveResourceId(MarkerItem markerItem) {
		return resolveResourceId(markerItem.getCategory(), markerItem.getUri());
	}
	
	
	/**
	 * Picks the icon for one station by the same order of rules as drawMarkers. It expects both
	 * the category and the URI to exist in the current grouping. It returns 0 when no rule
	 * matches, for example a station "X" in category "ocean".
	 */
	private int resolveResourceId(String category, String uri) {
    	Map<String, PhenomenaGroupedByURI> categories = phenomenaGroupedByCategory.getMap();
    	
		PhenomenaGroupedByURI phenomenaGroupedByURI = categories.get(category); 
		
		Map<String, Map<String, Phenomena>> uriMap = phenomenaGroupedByURI.getMap();
		
		Map<String, Phenomena> phenomenaMap = uriMap.get(uri);
		
		ArrayList<Phenomena> phenomenaList = new ArrayList<Phenomena>(phenomenaMap.values());
		
		Phenomena phenomena = phenomenaList.get(0);
		String stationId = phenomena.getStationId();
		int resid = 0;
		if (stationId.startsWith("NOAA.NDBC")) {
			resid = R.drawable.icon_buoy_24x24;
		}
		else if (stationId.contains("AIRPORT")) {
			resid = R.drawable.icon_airport_25x25;
		}
		else if (stationId.startsWith("Sytabex")) {
			resid = R.drawable.icon_sytabex_24x24;
		}
		else if (stationId.startsWith("DECO")) {
			for (Phenomena p: phenomenaList) {
				if (p.getDimension().startsWith("radiation")) {
					resid = R.drawable.icon_radioactive_24x24;
					break;
				}
			}
			if (resid == 0) {
				resid = R.drawable.icon_environment_25x25;
			}
		}
		else if (category.equals("environment")) {
			resid = R.drawable.icon_environment_25x25;
		}
		else if (category.equals("seismic")) {
			resid = R.drawable.icon_seismic_24x24;
		}
		else if (category.equals("weather")) {
			resid = R.drawable.icon_weather_25x25;
		}
		
		return resid;
	}
	
	/**
	 * Builds one MarkerItem per category and URI, placed at the position of that URI's first
	 * reading. It returns null when no results have been loaded yet.
	 */
	private ArrayList<MarkerItem> getMarkerItems() {
		ArrayList<MarkerItem> markerItems;
		if (phenomenaGroupedByCategory == null) {
        	logger.d("phenomenaGroupedByCategory == null");
        	markerItems = null;
        }
        else {
        	markerItems = new ArrayList<MarkerItem>();
        	Map<String, PhenomenaGroupedByURI> categories = phenomenaGroupedByCategory.getMap();
        	for (String category: categories.keySet()) {
        		logger.d("getMarkerItems().category=" + category);
        		PhenomenaGroupedByURI phenomenaGroupedByURI = categories.get(category);
        		Map<String, Map<String, Phenomena>> uriMap = phenomenaGroupedByURI.getMap();
        		for (String uri: uriMap.keySet()) {
        			Map<String, Phenomena> phenomenaMap = uriMap.get(uri);
        			ArrayList<Phenomena> phenomenaList = new ArrayList<Phenomena>(phenomenaMap.values());
        			Phenomena phenomena = phenomenaList.get(0);
        			MarkerItem markerItem = new MarkerItem(category, uri, phenomena.getLatitude(), phenomena.getLongitude());
        			markerItems.add(markerItem);
        		}
        	}
        }
		return markerItems;
	}
	
	
	/**
	 * Builds a labelled text block with the time, position, altitude, dimension, quantity, units,
	 * station and sensor of one reading.
	 */
	private String buildSnippet(Phenomena phenomena) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Date and time: ").append(phenomena.getAcquisitionTime());
    	sb.append("Location: ")
    		.append(this.locationFormatter.format(phenomena.getLatitude())).append(", ")
    		.append(this.locationFormatter.format(phenomena.getLongitude()));
    	sb.append("\nAltitude: ").append(this.altitudeFormatter.format(phenomena.getAltitude()));
    	sb.append("\nDimension: ").append(phenomena.getDimension());
    	sb.append("\nQuantity: ").append(phenomena.getQuantity());
    	sb.append("\nUnits: ").append(phenomena.getUnits());
    	sb.append("\nStation: ").append(phenomena.getStationId());
    	sb.append("\nSensor: ").append(phenomena.getSensorId());
		return sb.toString();
	}
	
	
	/**
	 * Reads the visible bounds on the calling thread and passes them to a new task, unless a fetch
	 * is already running.
	 */
	private void executeTask(GoogleMap map) {
		if (this.task == null) {
			this.task = new FetchPhenomenaTask();
			this.task.execute(new LatLngBounds[] {map.getProjection().getVisibleRegion().latLngBounds});
		}
	}	
	
	
    /**
     * doInBackground runs the HTTP request off the main thread; onPostExecute then runs on the
     * main thread and updates the shared results and the clusters.
     */
    private class FetchPhenomenaTask extends AsyncTask<LatLngBounds, Void, PhenomenaResponse> {
    	private final String LOGTAG = FetchPhenomenaTask.class.getSimpleName();
    	/**
    	 * Turns the onPostExecute log lines on.
    	 */
    	private final boolean DEBUG = true;
    	
    	
		@Override
		protected void onPreExecute() {
		}

		
		/**
		 * Formats a point as "lat,lon" with six decimals, for example "33.640495,-117.844961", for
		 * use in the query string.
		 */
		private String formatAsString(LatLng latlon) {
			StringBuilder sb = new StringBuilder(locationFormatter.format(latlon.latitude));
			sb.append(",").append(locationFormatter.format(latlon.longitude));
			return sb.toString();
		}
		
		
		@Override
		protected PhenomenaResponse doInBackground(LatLngBounds... params) {
			logger.d("**** doInBackground() STARTING");
			// executeTask always passes exactly one bounds value.
			LatLngBounds bounds = params[0];
			PhenomenaResponse response = null;
			
			try {
				LatLng southwest = bounds.southwest;
				LatLng northeast = bounds.northeast;
				logger.d("bounds.southwest=" + bounds.southwest);
				logger.d("bounds.southwest=" + formatAsString(bounds.southwest));
				logger.d("bounds.northeast=" + bounds.northeast);
				logger.d("bounds.northeast=" + formatAsString(bounds.northeast));
				logger.d("southwest=" + southwest);
				logger.d("southwest=" + formatAsString(southwest));
				logger.d("northeast=" + northeast);
				logger.d("northeast=" + formatAsString(northeast));
				
				// The southwest corner is sent as the minimum and the northeast corner as the
				// maximum, and the query asks for the latest readings grouped by category as JSON.
				String resource = "http://query.phenomena-service.example:8080/v1/phenomena?" +
						"minLatLon=" + formatAsString(southwest) +
						"&maxLatLon=" + formatAsString(northeast) +
						"&format=json&filters=latest,by-category";
				
				response = fetchPhenomena(resource);
			}
			catch (Throwable t) {
				logger.e(t);
			}
			logger.d("**** doInBackground() ENDING");
			// Clearing the field here lets the next executeTask start a new fetch.
			task = null;
			return response;
		}

		
		@Override
		protected void onPostExecute(PhenomenaResponse response) {
			if (DEBUG) logger.d("**** onPostExecute() STARTING");

			if (response == null) {
	        	if (DEBUG) logger.d("response == null");
	        	// Makes a null result look like a normal failed response, so the status check
	        	// below handles both cases the same way.
	        	CommonResponse cr = new CommonResponse(ResponseStatusCode.BASIC_FAILURE_CODE, "Failed.", "There was a network error. Please ty again later.");
	        	response = new PhenomenaResponse();
	        	response.setResponse(cr);
	        }

	        // On failure the previous results and markers are kept unchanged.
	        if (response.getResponse().getCode() != ResponseStatusCode.SUCCESS_CODE) {
	        	if (DEBUG) logger.d("code != ResponseStatusCode.SUCCESS_CODE");
            }
            else {
	            // The results must be stored before the items are added, because rendering calls
	            // resolveResourceId, which reads this field.
	            phenomenaGroupedByCategory = response.getResults();
	            
	            clusterManager.clearItems();
	            clusterManager.addItems(getMarkerItems());
	            // cluster() re-renders the markers for the new set of items.
	            clusterManager.cluster();
	            
	            if (DEBUG) {
	            	logger.d("**** onPostExecute() ENDING");
	            }
            }
		}
		
		
    }

    
    private class MarkerRenderer extends DefaultClusterRenderer<MarkerItem> {
    	
    	public MarkerRenderer(GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            // The renderer is built with the application context rather than the activity.
            super(getApplicationContext(), map, clusterManager);
        }
     
    	@Override
        protected void onBeforeClusterItemRendered(MarkerItem markerItem, MarkerOptions markerOptions) {
            logger.i("onBeforeClusterItemRendered()");
			int resid = resolveResourceId(markerItem);
			if (resid > 0) {
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), resid));
        		logger.d("icon=" + icon);
	            markerOptions.icon(icon);
			}
		}
    	
    	@Override
    	protected void onClusterItemRendered(MarkerItem markerItem, Marker marker) {
    		logger.d("onClusterItemRendered()");
    		super.onClusterItemRendered(markerItem, marker);
    		String markerId = marker.getId();
    		
    		marker2MarkerItemMap.put(markerId, markerItem);
    	}
    	
    	
        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerItem> cluster, MarkerOptions markerOptions) {
        	logger.d("onBeforeClusterRendered()");
            super.onBeforeClusterRendered(cluster, markerOptions);
        }


        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            return cluster != null && cluster.getSize() > 1;
        }
    }

    /**
     * Builds the detail window for single-item markers: header fields come from the station's
     * first reading, followed by one table row per reading.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public View getInfoWindow(Marker marker) {
			return null;  // Return null here, so that getInfoContents() is called next.
		}

		
		@Override
		public View getInfoContents(Marker marker) {
			logger.e("getInfoContents()");
			// The marker id leads back to the category and URI recorded when the marker was
			// rendered.
			MarkerItem markerItem = marker2MarkerItemMap.get(marker.getId());
			String category = markerItem.getCategory();
			String uri = markerItem.getUri();
			logger.d("onClusterItemClick(): category=" + category + "; uri=" + uri);
			
		    View view = getLayoutInflater().inflate(R.layout.markerinfo_layout, null);
		    
		    TextView timestampTextView = (TextView) view.findViewById(R.id.timestamp_value);
		    TextView locationTextView = (TextView) view.findViewById(R.id.location_value);
		    TextView localityTextView = (TextView) view.findViewById(R.id.locality_value);
		    TextView stationTextView = (TextView) view.findViewById(R.id.station_value);
		    TextView sensorTextView = (TextView) view.findViewById(R.id.sensor_value);
		    
		    TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
		    
		   
			Map<String, PhenomenaGroupedByURI> categories = phenomenaGroupedByCategory.getMap();
			PhenomenaGroupedByURI phenomenaGroupedByURI = categories.get(category);
			Map<String, Map<String, Phenomena>> uriMap = phenomenaGroupedByURI.getMap();
			Map<String, Phenomena> phenomenaMap = uriMap.get(uri);
			
			Collection<Phenomena> values = phenomenaMap.values();
			logger.d("values.size()=" + values.size());
			// doOnce makes only the first reading fill the header; index starts at 1, so rows are
			// inserted after the table's first child and stay in reading order.
			boolean doOnce = true;
			int index = 1;
			for (Phenomena phenomena: values) {
				DebugUtil.dump(phenomena);
				// Splits the lowercased dimension on dots; "air.temperature.max" gives medium,
				// phenomenon and type. A string made only of dots, such as "...", splits to length
				// 0 and falls back to the whole dimension.
				String[] sa = phenomena.getDimension().toLowerCase().split("\\.");
				switch (sa.length) {
				case 3:
					String medium = sa[0];
					String phenomenon = sa[1];
					String type = sa[2];
					break;
				case 2:
					phenomenon = sa[1];
					break;
				case 1:
					phenomenon = sa[0];
					break;
				case 0:
					logger.e("sa.length=0; check regex");
					phenomenon = phenomena.getDimension().toLowerCase();
					break;
				}
				
				if (doOnce) {
				    timestampTextView.setText(phenomena.getAcquisitionTime());
				    locationTextView.setText(formatLocationWithAltitude(phenomena));
				    // A null locality hides its field, while an empty one leaves the field blank.
				    String locality = getLocality(phenomena);
				    if (locality != null) {
				    	localityTextView.setText(getLocality(phenomena));
				    }
				    else {
				    	localityTextView.setVisibility(View.GONE);
				    }
				    stationTextView.setText(phenomena.getStationId());
				    sensorTextView.setText(phenomena.getSensorId());
				    doOnce = false;
				}
				
				TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.phenomena_row, null);
				
				TextView dimensionTextView = (TextView) tableRow.findViewById(R.id.phenomena_value);
				TextView quantityTextView = (TextView) tableRow.findViewById(R.id.quantity_value);
				TextView unitsTextView = (TextView) tableRow.findViewById(R.id.units_value);
				
				dimensionTextView.setText(phenomena.getDimension());
				quantityTextView.setText(phenomena.getQuantity());
				unitsTextView.setText(formatUnits(phenomena));
				// index++ places each new row after the one added before it.
				tableLayout.addView(tableRow, index++);
			}

			// Marks a detail window as open, which stops drawMarkers from clearing the map.
			mapInfoActive = true;
		    return view;
		}
   }
    
    /**
     * Opens the connection and reads the body even when the status is not 200; for 4xx and 5xx
     * statuses, getInputStream throws an IOException that reaches doInBackground's catch.
     */
    private PhenomenaResponse fetchPhenomena(String resource) throws IOException {
    	PhenomenaResponse response;

    	logger.d("fetchPhenomena.resource=" + resource);
    	URL url = new URL(resource);
    	HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
    	int responseCode = httpConnection.getResponseCode();
    	
    	if (responseCode != HttpURLConnection.HTTP_OK) {
	    	logger.e("responseCode=" + responseCode);
    	}
    	
    	InputStream in = null;
		try {
			in = httpConnection.getInputStream();
			
			InputStreamReader isr = new InputStreamReader(in);
			
	    	// The date adapter makes Date fields in the response parse with the UTC pattern
	    	// defined below.
	    	Gson gson = new GsonBuilder()
	    		.registerTypeAdapter(Date.class, new gsonUTCdateAdapter())
	    		.create();
	    	response = gson.fromJson(isr, PhenomenaResponse.class);
		}
		finally {
			// The stream is closed even when parsing throws.
			StreamUtil.close(in);
		}
    	return response;
    }
    
    
    /**
     * Converts Date values to and from text in the pattern "yyyy/MM/dd HH:mm:ss zzz". The
     * formatter is static and shared by all instances, and each constructor call sets its time
     * zone to UTC, so formatted dates are written in UTC.
     */
    static class gsonUTCdateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz");

    	public gsonUTCdateAdapter() {
    		dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    	}

		@Override
		public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(dateTimeFormatter.format(date));
		}

		
		@Override
		public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
			try {
				return dateTimeFormatter.parse(jsonElement.getAsString());
			}
			catch (ParseException e) {
				// Wrapping the ParseException makes Gson report the bad date as a
				// JsonParseException, which leaves fromJson and reaches doInBackground's catch.
				throw new JsonParseException(e);
			}
		}
	}
}
