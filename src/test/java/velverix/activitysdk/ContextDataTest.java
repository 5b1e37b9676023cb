package velverix.activitysdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import velverix.core.types.LocationType;

public class ContextDataTest {

    @Test
    public void locationTypeMatchesEachNameAndFallsBackToOther() {
        ContextData data = new ContextData();
        String[] names = { "HOME", "office", "other", "Transit", "garage", null };
        LocationType[] types = { LocationType.HOME, LocationType.OFFICE, LocationType.OTHER, LocationType.TRANSPORT, LocationType.OTHER, LocationType.OTHER };
        for (int i = 0; i < names.length; i++) {
            data.setLocationType(names[i]);
            assertEquals(types[i], data.getLocationType());
        }
    }

    @Test
    public void locationConfidenceParsesNumbersAndGivesZeroForText() {
        ContextData data = new ContextData();
        data.setLocationConfidence("0.75");
        assertEquals(0.75f, data.getLocationConfidence(), 0f);
        data.setLocationConfidence("high");
        assertEquals(0f, data.getLocationConfidence(), 0f);
    }
}
