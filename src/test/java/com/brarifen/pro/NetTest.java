/*
 * Feeds canned JSON replies, each shaped as one web service returns it, straight into the app's
 * parsers and checks the objects built from them. No request is made: weather in two formats,
 * place search, road speed limits, nearby towers and landmarks, and city naming are each tested
 * from a string. Fixtures sit a known number of degrees from the query point, so each expected
 * distance, bearing and choice can be traced from the coordinates written in them.
 */
package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each service's reply, in its own format, through the parsing that Net's members rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * Query point for the place and city tests; fixtures are placed a few hundredths of a degree
     * away from it.
     */
    private static final double LAT = 24.7136, LON = 46.6753;

    @Test public void weatherRepliesFillTheWeatherCard() throws Exception {
        // now is 10:20, after the 10:00 entry and before the 11:00 one.
        long now = WeatherForecast.time("2026-06-01T10:20:00Z");
        String metNo = "{\"properties\":{\"meta\":{\"updated_at\":\"2026-06-01T09:30:00Z\"},\"timeseries\":["
                + "{\"time\":\"2026-06-01T11:00:00Z\",\"data\":{}},"
                + "{\"time\":\"2026-06-01T10:00:00Z\",\"data\":{\"instant\":{\"details\":{\"air_temperature\":31.5,"
                + "\"relative_humidity\":20,\"wind_speed\":5}},\"next_1_hours\":{\"summary\":{\"symbol_code\":\"partlycloudy_night\"}}}}]}}";
        // The asserted values come from the 10:00 entry, since the 11:00 entry lies after now and
        // carries no data; its night symbol gives code 2 and day false.
        Net.Weather w = (Net.Weather) WeatherForecast.parse(metNo, now);
        assertEquals(31.5f, w.tempC, 0.01f);
        assertEquals(2, w.code);
        assertFalse(w.day);
        // Index 2 of the extras is 18 for a wind_speed of 5, that is 5 × 3.6.
        assertEquals(18f, MapSupport.weatherExtra(w)[2], 0.01f);

        String openMeteo = "{\"current\":{\"time\":%d,\"temperature_2m\":40.2,\"weather_code\":0,\"is_day\":1,"
                + "\"relative_humidity_2m\":12,\"wind_speed_10m\":14,\"apparent_temperature\":42}}";
        // Stamped 600 s before now the reading is accepted; the same reply 7200 s old throws
        // IOException, so the age limit lies between ten minutes and two hours.
        w = (Net.Weather) MapSupport.parseWeather(String.format(openMeteo, now / 1000 - 600), now);
        assertEquals(40.2f, w.tempC, 0.01f);
        assertTrue(w.day);
        assertThrows(IOException.class, () -> MapSupport.parseWeather(String.format(openMeteo, now / 1000 - 7200), now));
    }

    @Test public void photonResultsBecomePlacesNearestFirst() throws Exception {
        // Abroad has Near's coordinates but a non-SA country code; Far is about 0.09° of latitude
        // from the query point.
        String photon = "{\"features\":["
                + feature("Far", "SA", 24.80, 46.70) + "," + feature("Abroad", "AE", 24.72, 46.68) + ","
                + feature("Near", "SA", 24.72, 46.68) + "]}";
        List<Object> found = MapSupport.parseSaudi(photon, LAT, LON);
        // Abroad is dropped and the two SA places are sorted by distance, so Near comes first.
        assertEquals(2, found.size());
        Net.Place first = (Net.Place) found.get(0);
        assertEquals("Near", first.name);
        assertEquals("الرياض", first.sub);
        // feature writes the GeoJSON pair as [lon, lat]; reading it in the other order would swap
        // these two.
        assertEquals(24.72, first.lat, 1e-9);
        assertEquals(46.68, first.lon, 1e-9);
    }

    private static String feature(String name, String country, double lat, double lon) {
        return "{\"geometry\":{\"coordinates\":[" + lon + "," + lat + "]},\"properties\":{\"name\":\"" + name
                + "\",\"countrycode\":\"" + country + "\",\"city\":\"الرياض\"}}";
    }

    @Test public void overpassRoadsGiveTheLimitForTheDirectionOfTravel() throws Exception {
        // A two-way road 10 m east running north (80 forward, 60 back) and a faster one 100 m west.
        String overpass = "{\"elements\":["
                + way("\"name:ar\":\"طريق الملك فهد\",\"maxspeed\":\"80\",\"maxspeed:backward\":\"60\"", 46.7001)
                + "," + way("\"name\":\"Ring\",\"maxspeed\":\"120\"", 46.6990) + "]}";
        // Heading 0 runs along the way's nodes from 24.699 to 24.701, its forward direction; the
        // way about 10 m away wins over Ring's higher limit 100 m off, and its name:ar tag gives
        // the name.
        Net.RoadInfo north = Net.parseRoad(overpass, 24.7, 46.7, 0f);
        assertEquals(80, north.limitKmh);
        assertEquals("طريق الملك فهد", north.roadName);
        // Heading 180 travels against the way, so maxspeed:backward 60 applies; once the way is
        // tagged oneway=yes the same heading gets 80.
        assertEquals(60, Net.parseRoad(overpass, 24.7, 46.7, 180f).limitKmh);
        assertEquals(80, Net.parseRoad(overpass.replace("\"maxspeed\":\"80\"", "\"oneway\":\"yes\",\"maxspeed\":\"80\""), 24.7, 46.7, 180f).limitKmh);
        // A way with no maxspeed gives no limit, and parseRoad throws rather than returning an
        // empty result.
        assertThrows(IOException.class, () -> Net.parseRoad("{\"elements\":[" + way("\"name\":\"x\"", 46.7001) + "]}", 24.7, 46.7, 0f));
    }

    private static String way(String tags, double lon) {
        // Each way is a two-node line running north along one longitude, so its distance from the
        // query point is set by lon alone: 0.0001° is about 10 m at this latitude.
        return "{\"type\":\"way\",\"tags\":{\"highway\":\"primary\"," + tags + "},\"geometry\":[{\"lat\":24.699,\"lon\":"
                + lon + "},{\"lat\":24.701,\"lon\":" + lon + "}]}";
    }

    @Test public void desertRadarTakesTheNearestTowerAndLandmark() throws Exception {
        String overpass = "{\"elements\":["
                + "{\"type\":\"node\",\"lat\":25.01,\"lon\":46.5,\"tags\":{\"man_made\":\"communications_tower\",\"name:ar\":\"برج الوادي\"}},"
                + "{\"type\":\"node\",\"lat\":25.3,\"lon\":46.5,\"tags\":{\"man_made\":\"communications_tower\"}},"
                + "{\"type\":\"way\",\"center\":{\"lat\":25.0,\"lon\":46.52},\"tags\":{\"natural\":\"peak\",\"name\":\"Peak\"}}]}";
        // From 25.0, 46.5 the first tower is 0.01° due north, about 1.11 km; the unnamed one at
        // 25.3 is about 33 km off and loses. The peak, given as a way's center, lies due east at
        // bearing 90.
        Net.DesertRadar radar = (Net.DesertRadar) MapSupport.parseDesert(overpass, 25.0, 46.5);
        assertEquals("برج الوادي", radar.towerName);
        assertEquals(1.11, radar.towerDistKm, 0.01);
        assertEquals("شمال", radar.towerDir);
        assertEquals("Peak", radar.landmarkName);
        assertEquals(90f, radar.landmarkBearing, 0.5f);

        // No reply is read here; for this point a fixed tower is returned, whose name and latitude
        // are asserted.
        Net.DesertRadar offline = Net.buildInstantDesertRadar(25.08, 46.36);
        assertEquals("برج اتصالات طريق صلبوخ البري (STC/Mobily)", offline.towerName);
        assertEquals(25.085, offline.towerLat, 1e-9);
    }

    @Test public void cityLookupsNameTheAutomaticCity() throws Exception {
        // The town is returned when the reply's point lies near the query; the second reply's
        // point at 21.5, 39.2 is hundreds of kilometres away and gives null.
        assertEquals("الرياض", CityLocation.reverseName(
                "{\"lat\":\"24.72\",\"lon\":\"46.68\",\"address\":{\"town\":\"الرياض\"}}", LAT, LON));
        assertNull(CityLocation.reverseName("{\"lat\":\"21.5\",\"lon\":\"39.2\",\"address\":{\"city\":\"جدة\"}}", LAT, LON));

        Net.Place ip = Net.parseIpPlace("{\"city\":\"Riyadh\",\"region\":\"Riyadh Region\",\"latitude\":24.6537,"
                + "\"longitude\":46.7152,\"timezone\":\"Asia/Riyadh\"}");
        assertEquals("Riyadh", ip.name);
        assertEquals("Asia/Riyadh", ip.tz);
        // An error reply, which carries no city, yields null rather than an empty place.
        assertNull(Net.parseIpPlace("{\"error\":true,\"reason\":\"RateLimited\"}"));

        // An English name near its own coordinates is replaced by the Arabic one, an Arabic name
        // is kept as given, and a name at 10, 10 is left unchanged.
        assertEquals("الرياض", Net.localizeCityName(ip.name, ip.lat, ip.lon));
        assertEquals("الدرعية", Net.localizeCityName("الدرعية", ip.lat, ip.lon));
        assertEquals("Cairo", Net.localizeCityName("Cairo", 10, 10));
        // Coordinates are printed lat first with five decimals each.
        assertEquals("24.71360, 46.67530", Net.formatCoords(LAT, LON));
    }
}
