/*
 * Turns a weather service XML reply into a list of LocationWeather objects by walking pull-parser
 * events once. A location or item start tag opens a new LocationWeather. Fact and forecast tags
 * open a CurrentWeather that following values tags fill, and day tags open a DailyForecast. End
 * tags attach these to the open location or add the location to the result. The open objects live
 * in instance fields between events, so tags must nest in that order. errorCode and errorMessage
 * elements set a small state that routes the next text event, and a code found anywhere turns the
 * whole reply into a ServiceException once parsing ends.
 */
package ru.privara.data.parse;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.privara.data.CurrentWeather;
import ru.privara.data.DailyForecast;
import ru.privara.data.LocationWeather;
import ru.privara.data.error.ServiceException;

/**
 * XML parser for the weather service responses.
 */
public final class PrivaraXmlParser {
	/** Log tag. */
	private final String TAG = "Forecast.XmlParser";
	/** No value flag. */
	private final int NO_VALUE = -999;
	/** State constants. */
	static final class ParseState {
		/** Protected constructor. */
		protected ParseState() {}
		
		/**
		 * NONE means text events are ignored; ERROR_CODE and ERROR_MESSAGE mean the next text
		 * event is read as the error code or the error message, after which parse sets the state
		 * back to NONE.
		 */
		public static final int NONE = 1;
		public static final int ERROR_CODE = 2;
		public static final int ERROR_MESSAGE = 3;

		/**
		 * Holds the three states in the order NONE, ERROR_CODE, ERROR_MESSAGE; it is private, so
		 * only values() exposes it.
		 */
		private static final int[] VALUES = new int[] {
			NONE, ERROR_CODE, ERROR_MESSAGE
		};

		/** Copy of all state constants. */
		public static int[] values() {
			// A clone is returned so a caller that writes into the array cannot change VALUES for
			// later callers.
			return VALUES.clone();
		}
	}
	
	/** Internal parser generated locations array. */
	private ArrayList<LocationWeather> locations;
	/** Temporary location holder. */
	private LocationWeather currentLocation;
	/** Temporary fact or hourly forecast holder. */
	private CurrentWeather currentForecast;
	/** Temporary daily forecast holder. */
	private DailyForecast currentDay;
	/** DateTime format. */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	/** Date format. */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());
	/** Current error code. */
	private int errorCode = NO_VALUE;
	/** Current parse state. */
	private int parseState = ParseState.NONE;

	/**
	 * Constructor.
	 */
	public PrivaraXmlParser() {
		// Both formats read times as GMT, so a valid or date attribute gives the same instant
		// whatever the device's default time zone is.
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Parse xml data with XML pull parser.
	 * @param aSource XML string to parse.
	 * @return ArrayList<LocationWeather> with location weather.
	 * @throws ServiceException when the response carries an error code or cannot be parsed.
	 */
	public final ArrayList<LocationWeather> parse(final String aSource) 
		throws ServiceException {
		// The error code and state are reset on each call, so a code from an earlier response cannot
		// raise an exception for this one. The instance fields and both SimpleDateFormat objects are
		// changed while parsing, so one instance must not parse on two threads at once.
		errorCode = NO_VALUE;
		parseState = ParseState.NONE;
		// Local rather than a field, so a message from one reply never reaches another; it stays
		// empty when the reply has an errorCode but no errorMessage text.
		String errMsg = "";
		
		// Any exception inside this block ends the loop at once and fails the whole parse with code
		// 9, as HttpClient reports a reply it could not read.
		try {
	
			// A new factory and pull parser are made on each call and read from the string, so no
			// parser state is shared between calls.
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactory.newPullParser();
			parser.setInput(new StringReader(aSource));
			
			// A new list is made per call, so a list returned earlier is not changed by later
			// calls, though the field then points at the new one.
			locations = new ArrayList<LocationWeather>();
			
			// Each pass handles the event the parser is on, then next() at the bottom of the loop
			// moves on; the first event is START_DOCUMENT, which no case handles.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// Tag names are compared ignoring case, and item and location are treated
					// alike; each such tag replaces currentLocation, so the fact, forecast and day
					// tags that follow belong to it until the next one starts.
					if (parser.getName().equalsIgnoreCase("item") ||
						parser.getName().equalsIgnoreCase("location")) {
						currentLocation = new LocationWeather();
					
						// Attributes are read in document order and unknown names are skipped;
						// both n and name write locationName, so when both appear the later
						// attribute wins.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							final String attrName = parser.getAttributeName(i);
							
							if (attrName.equalsIgnoreCase("id")) {
								try {
									// A bad id becomes -1, the marker the location end tag checks
									// to drop this location; the other numeric location attributes
									// fall back to 0 instead.
									currentLocation.locationId = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.locationId = -1;
								} 
							} else if (attrName.equalsIgnoreCase("n")) {
								currentLocation.locationName = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("lat")) {
								try {
									currentLocation.latitude = Double.parseDouble(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.latitude = 0.0;
								} 
							} else if (attrName.equalsIgnoreCase("lng")) {
								try {
									currentLocation.longitude = Double.parseDouble(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.longitude = 0.0;
								} 
							} else if (attrName.equalsIgnoreCase("tzone")) {
								try {
									// tzone is read as a whole number, so a value such as 3.5
									// fails Integer.parseInt and becomes 0.
									currentLocation.timeOffset = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.timeOffset = 0;
								} 
							} else if (attrName.equalsIgnoreCase("distance")) {
								try {
									// distance is the only location value read as a float; a
									// non-numeric value becomes 0.0F.
									currentLocation.distance = Float.parseFloat(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.distance = 0.0F;
								} 
							} else if (attrName.equalsIgnoreCase("country_id")) {
								try {
									currentLocation.countryId = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.countryId = 0;
								} 
							} else if (attrName.equalsIgnoreCase("country_name")) {
								currentLocation.countryName = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("district_id")) {
								try {
									currentLocation.districtId = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentLocation.districtId = 0;
								} 
							} else if (attrName.equalsIgnoreCase("district_name")) {
								currentLocation.districtName = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("kind")) {
								currentLocation.locationKind = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("name")) {
								currentLocation.locationName = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("name_r")) {
								currentLocation.locationNameR = parser.getAttributeValue(i);
							}
						}
					} else if (parser.getName().equalsIgnoreCase("fact") ||
							parser.getName().equalsIgnoreCase("forecast")) {
						// fact and forecast share this setup; only their end tags differ,
						// attaching the object as the current weather or adding it as an hourly
						// forecast.
						currentForecast = new CurrentWeather();
						
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							final String attrName = parser.getAttributeName(i);
							
							if (attrName.equalsIgnoreCase("valid")) {
								// An unreadable valid attribute is ignored and validDate keeps
								// whatever the new CurrentWeather holds; parse(String) reads only
								// a leading match, so text after the seconds is dropped.
								try {
									currentForecast.validDate = 
										dateTimeFormat.parse(parser.getAttributeValue(i));
								} catch (ParseException ex) {
								}
							} else if (attrName.equalsIgnoreCase("tod")) {
								try {
									currentForecast.tod = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.tod = 0;
								}
							} else if (attrName.equalsIgnoreCase("risem")) {
								try {
									currentForecast.riseMinutes = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.riseMinutes = 0;
								}
							} else if (attrName.equalsIgnoreCase("setm")) {
								try {
									currentForecast.setMinutes = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.setMinutes = 0;
								} 
							} else if (attrName.equalsIgnoreCase("durm")) {
								try {
									currentForecast.dayDuration = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.dayDuration = 0;
								} 
							} else if (attrName.equalsIgnoreCase("sunrise")) {
								try {
									// sunrise and sunset are read as long, unlike the int minute
									// counts above, so values past the int range still parse.
									currentForecast.sunrise = Long.parseLong(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.sunrise = 0;
								} 
							} else if (attrName.equalsIgnoreCase("sunset")) {
								try {
									currentForecast.sunset = Long.parseLong(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.sunset = 0;
								} 
							}
						}
					} else if (parser.getName().equalsIgnoreCase("values")) {
						// values has no object of its own: it writes into currentForecast, the
						// object from the last fact or forecast tag, even when it sits inside a
						// day element, so it must follow a fact or forecast start tag; while the
						// field is null the exception ends the parse with code 9.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							final String attrName = parser.getAttributeName(i);
							
							if (attrName.equalsIgnoreCase("t")) { 
								try {
									currentForecast.temp = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.temp = 0;
								} 
							} else if (attrName.equalsIgnoreCase("p")) {
								try {
									currentForecast.pressure = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.pressure = 0;
								} 
							} else if (attrName.equalsIgnoreCase("ws")) {
								try {
									currentForecast.windSpeed = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.windSpeed = 0;
								} 
							} else if (attrName.equalsIgnoreCase("wd")) {
								try {
									currentForecast.windDirection = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.windDirection = 0;
								} 
							} else if (attrName.equalsIgnoreCase("hum")) {
								try {
									currentForecast.humidity = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.humidity = 0;
								} 
							} else if (attrName.equalsIgnoreCase("hi")) {
								// hi is kept as the raw string, with no number parsing or
								// fallback.
								currentForecast.feelsLike = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("cl")) {
								try {
									currentForecast.cloudinessLevel = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.cloudinessLevel = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pt")) {
								try {
									currentForecast.precipType = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.precipType = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pr")) {
								try {
									currentForecast.precipRate = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.precipRate = 0;
								} 
							} else if (attrName.equalsIgnoreCase("ts")) {
								try {
									currentForecast.thunderstorm = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.thunderstorm = 0;
								} 
							} else if (attrName.equalsIgnoreCase("icon")) {
								currentForecast.icon = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("descr")) {
								currentForecast.weatherDescription = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("grade")) {
								try {
									currentForecast.grade = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.grade = 0;
								} 
							} else if (attrName.equalsIgnoreCase("ph")) {
								try {
									currentForecast.phenomenon = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.phenomenon = 0;
								} 
							} else if (attrName.equalsIgnoreCase("no_sky")) {
								try {
									currentForecast.noSky = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.noSky = 0;
								} 
							} else if (attrName.equalsIgnoreCase("prflt")) {
								try {
									// prflt is parsed as a float, and a bad value sets 0; for
									// example, prflt="n/a" gives 0.0.
									currentForecast.precipitation = Float.parseFloat(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentForecast.precipitation = 0;
								} 
							}
						}
					} else if (parser.getName().equalsIgnoreCase("day")) {
						// Each day tag starts a new DailyForecast that is filled only from this
						// tag's own attributes, since values tags never write to currentDay.
						currentDay = new DailyForecast();
							
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							final String attrName = parser.getAttributeName(i);
							
							if (attrName.equalsIgnoreCase("date")) {
								try {
									// Unlike the silent valid case, any failure here is printed
									// and then ignored, leaving date as the new object set it.
									currentDay.date = 
										dateFormat.parse(parser.getAttributeValue(i));
								} catch (Exception ex) {
									// trace
									ex.printStackTrace();
								}
							} else if (attrName.equalsIgnoreCase("risem")) { 
								try {
									currentDay.riseMinutes = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.riseMinutes = 0;
								} 
							} else if (attrName.equalsIgnoreCase("setm")) { 
								try {
									currentDay.setMinutes = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.setMinutes = 0;
								} 
							} else if (attrName.equalsIgnoreCase("durm")) { 
								try {
									currentDay.dayDuration = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.dayDuration = 0;
								} 
							} else if (attrName.equalsIgnoreCase("tmin")) { 
								try {
									currentDay.tempMin = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.tempMin = 0;
								} 
							} else if (attrName.equalsIgnoreCase("tmax")) { 
								try {
									currentDay.tempMax = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.tempMax = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pmin")) { 
								try {
									currentDay.pressureMin = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.pressureMin = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pmax")) { 
								try {
									currentDay.pressureMax = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.pressureMax = 0;
								} 
							} else if (attrName.equalsIgnoreCase("wsmin")) { 
								try {
									currentDay.windSpeedMin = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.windSpeedMin = 0;
								} 
							} else if (attrName.equalsIgnoreCase("wsmax")) { 
								try {
									currentDay.windSpeedMax = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.windSpeedMax = 0;
								} 
							} else if (attrName.equalsIgnoreCase("hummin")) { 
								try {
									currentDay.humidityMin = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.humidityMin = 0;
								} 
							} else if (attrName.equalsIgnoreCase("hummax")) { 
								try {
									currentDay.humidityMax = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.humidityMax = 0;
								} 
							} else if (attrName.equalsIgnoreCase("cl")) { 
								// The cl attribute fills cloudiness here but cloudinessLevel on
								// the hourly object.
								try {
									currentDay.cloudiness = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.cloudiness = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pt")) { 
								try {
									currentDay.precipType = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.precipType = 0;
								} 
							} else if (attrName.equalsIgnoreCase("pr")) { 
								try {
									currentDay.precipRate = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.precipRate = 0;
								} 
							} else if (attrName.equalsIgnoreCase("ts")) { 
								try {
									currentDay.thunderstorm = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.thunderstorm = 0;
								} 
							} else if (attrName.equalsIgnoreCase("icon")) { 
								currentDay.icon = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("descr")) { 
								currentDay.weatherDescription = parser.getAttributeValue(i);
							} else if (attrName.equalsIgnoreCase("p")) { 
								try {
									currentDay.pressure = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.pressure = 0;
								} 
							} else if (attrName.equalsIgnoreCase("ws")) { 
								try {
									currentDay.windSpeed = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.windSpeed = 0;
								} 
							} else if (attrName.equalsIgnoreCase("wd")) { 
								try {
									currentDay.windDirection = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.windDirection = 0;
								} 
							} else if (attrName.equalsIgnoreCase("hum")) { 
								try {
									currentDay.humidity = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.humidity = 0;
								} 
							} else if (attrName.equalsIgnoreCase("grademax")) { 
								// Only a maximum grade is read for a day; this tag has no plain
								// grade attribute.
								try {
									currentDay.gradeMax = Integer.parseInt(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.gradeMax = 0;
								} 
							} else if (attrName.equalsIgnoreCase("prflt")) { 
								try {
									currentDay.precipitation = Float.parseFloat(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.precipitation = 0;
								} 
							} else if (attrName.equalsIgnoreCase("sunrise")) { 
								try {
									currentDay.sunrise = Long.parseLong(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.sunrise = 0;
								} 
							} else if (attrName.equalsIgnoreCase("sunset")) { 
								try {
									currentDay.sunset = Long.parseLong(parser.getAttributeValue(i));
								} catch (NumberFormatException ex) {
									currentDay.sunset = 0;
								} 
							}
						}
					} else if (parser.getName().equalsIgnoreCase("errorCode")) {
						// Only the state changes here; the code is read from the next TEXT event,
						// which may be whitespace if the element is empty, and such text then
						// fails Integer.parseInt.
						parseState = ParseState.ERROR_CODE;
					} else if (parser.getName().equalsIgnoreCase("errorMessage")) {
						parseState = ParseState.ERROR_MESSAGE;
					}

					break;
				case XmlPullParser.TEXT:
					// In NONE, text such as whitespace between tags is skipped.
					switch (parseState) {
					case ParseState.ERROR_CODE:
						// Text that is not a plain integer throws here and ends parsing through
						// the outer catch, which raises a ServiceException.
						errorCode = Integer.parseInt(parser.getText());

						// Resetting to NONE means only the first text event after the tag is read
						// as the code.
						parseState = ParseState.NONE;

						break;
					case ParseState.ERROR_MESSAGE: 
						// A later errorMessage element replaces the earlier text, so only the last
						// one is thrown.
						errMsg = parser.getText();

						parseState = ParseState.NONE;

						break;
					}

					break;
				case XmlPullParser.END_TAG:
					// Closing a location finishes it; the fact, forecast and day end tags below
					// attach to whatever currentLocation is open, so they must sit inside a
					// location element.
					if (parser.getName().equalsIgnoreCase("item") ||
							parser.getName().equalsIgnoreCase("location")) {
						// Locations whose id failed to parse are left out of the result.
						// normalizeForecasts() runs before the location is added to the list.
						if (currentLocation.locationId != -1) {
							currentLocation.normalizeForecasts();
							locations.add(currentLocation);
						}
					} else if (parser.getName().equalsIgnoreCase("fact")) {
						// A second fact within one location replaces the first.
						currentLocation.currentWeather = currentForecast;
					} else if (parser.getName().equalsIgnoreCase("forecast")) {
						// The same CurrentWeather object is passed on; once the next fact or
						// forecast tag makes a new object, values tags no longer reach this one.
						currentLocation.addHourlyForecast(currentForecast);
					} else if (parser.getName().equalsIgnoreCase("day")) {
						// Added at the day's end tag, after all of its attributes were read at the
						// start tag.
						currentLocation.addDailyForecast(currentDay);
					}

					break;
				}

				// next() moves past TEXT and END_TAG events too; a malformed document throws here
				// and ends in code 9.
				parser.next();
			}
		} catch (Exception ex) {
			// The cause is dropped: XML errors, bad error-code text and null objects from tags out
			// of order all give the same code 9.
			throw new ServiceException(9);
		}

		// Checked only after a complete parse, so an error reply yields the message exception and
		// the locations parsed from it are discarded; the numeric code itself is not passed on.
		if (errorCode != NO_VALUE) {
			throw new ServiceException(errMsg);
		}

		// The list may be empty when the reply has no location or item elements or when all their
		// ids failed to parse.
		return locations;
	}
}
