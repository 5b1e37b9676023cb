package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.core.types.LocationType;

/**
 * A holder for context values. Getters return fields as set, except where they normalise null or
 * empty values.
 */
public class ContextData {
    private String customData = "";
    private JSONArray userInterests = new JSONArray();
    private String eventData = "";
    private HashMap variablesData = null;
    private JSONObject deviceMetrics = null;
    private JSONObject geoMetrics = null;
    private JSONObject profileData = null;
    private String competingApps = "";
    private String locationProvider = "";
    private String locationName = "";
    private String locationAddress = "";
    private String locationType = "";
    private long locationTime = 0;
    private String locationConfidence = "";
    private Location homeLocation;
    private Location officeLocation;
    private long date;

    private boolean networkStatus = false;
    private String networkType = "";

    public void setInterestData(JSONArray value) {
        this.userInterests = value;
    }

    public JSONArray getUserInterestData() {
        return this.userInterests;
    }

    public void setEventData(String value) {
        this.eventData = value;
    }

    public String getEventData() {
        return this.eventData;
    }

    /**
     * Copies the entries into a new map, so later changes to the source map are not seen here; a
     * null map throws a NullPointerException.
     */
    public void setVariablesData(Map customVariables) {
        this.variablesData = new HashMap();

        Iterator iterator = customVariables.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry)iterator.next();
            this.variablesData.put(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Null until setVariablesData has been called.
     */
    public HashMap getVariablesData() {
        return this.variablesData;
    }

    public void setDeviceMetricsData(JSONObject value) {
        this.deviceMetrics = value;
    }

    public JSONObject getDeviceMetricsData() {
        return this.deviceMetrics;
    }

    public void setGeoMetricsData(JSONObject value) {
        this.geoMetrics = value;
    }

    public JSONObject getGeoMetricsData() {
        return this.geoMetrics;
    }

    public void setNetworkStatus(boolean status) {
        this.networkStatus = status;
    }

    public boolean getNetworkStatus() {
        return this.networkStatus;
    }

    public void setNetworkType(String value) {
        this.networkType = value;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public void setProfileData(JSONObject value) {
        this.profileData = value;
    }

    public JSONObject getProfileData() {
        return this.profileData;
    }

    public void setCompetingApps(String value) {
        this.competingApps = value;
    }

    public String getCompetingApps() {
        return this.competingApps;
    }

    public void setHomeLocation(Location location) {
        this.homeLocation = location;
    }

    public Location getHomeLocation() {
        return this.homeLocation;
    }

    public void setOfficeLocation(Location location) {
        this.officeLocation = location;
    }

    public Location getOfficeLocation() {
        return this.officeLocation;
    }

    public void setLocationProvider(String value) {
        this.locationProvider = value;
    }

    /**
     * A null provider is returned as "".
     */
    public String getLocationProvider() {
        String provider = "";
        if(this.locationProvider!=null && this.locationProvider.length()>0) {
            provider = this.locationProvider;
        }
        return provider;
    }

    public void setLocationTime(long value) {
        this.locationTime = value;
    }

    public long getLocationTime() {
        return this.locationTime;
    }

    public void setLocationType(String value) {
        this.locationType = value;
    }

    /**
     * Matching is case-insensitive. "transit" maps to TRANSPORT, and null, empty or unknown values
     * map to OTHER. A null field is replaced with "" as a side effect.
     */
    public LocationType getLocationType() {

        if(this.locationType==null) this.locationType = "";
        LocationType lType = LocationType.OTHER;

        if(this.locationType.equalsIgnoreCase("home")) {
            lType = LocationType.HOME;
        } else if(this.locationType.equalsIgnoreCase("office")) {
            lType = LocationType.OFFICE;
        } else if(this.locationType.equalsIgnoreCase("other")) {
            lType = LocationType.OTHER;
        } else if(this.locationType.equalsIgnoreCase("transit")) {
            lType = LocationType.TRANSPORT;
        }

        return lType;
    }

    public void setLocationConfidence(String value) {
        this.locationConfidence = value;
    }

    /**
     * Parses the stored string, so "0.75" gives 0.75f; null, empty or unparsable text gives 0.0f.
     */
    public float getLocationConfidence() {
        float confidence = 0.0f;
        if(this.locationConfidence!=null && this.locationConfidence.length()>0) {
            try {
                confidence = Float.parseFloat(this.locationConfidence);
            } catch (Exception e) {

            }
        }

        return confidence;
    }

    public void setDate(long value) {
        this.date = value;
    }

    public long getDate() {
        return this.date;
    }
}
