/*
 * Turns a JSON weather response into Android Bundles holding current conditions, up to seven daily
 * forecasts, up to twenty-four hourly forecasts and a list of alerts. createUrl builds the request
 * URL from an API key, coordinates and a language code derived from a Locale. The inherited parser
 * machinery gets a WeatherParserTask from createParserAsyncTask, whose doInBackgroundJsonParse
 * packs all results into one Bundle. syncTaskData then copies that Bundle's four entries into the
 * fields behind the getters, so the getters return null until syncTaskData has run.
 */
package com.lornevik.streaming.weather;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lornevik.streaming.graphics.ImageBundle;
import com.lornevik.streaming.parser.JsonParser;
import com.lornevik.streaming.parser.Parser;
import com.lornevik.streaming.util.Assert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser extends JsonParser {

  /**
   * Cap on daily entries kept: a response with ten forecast days yields only the first seven
   * Bundles.
   */
  private static final int MAX_DAYS = 7;

  /**
   * Cap on hourly entries kept: a response with thirty-six hours yields only the first twenty-four
   * Bundles.
   */
  private static final int MAX_HOURS = 24;

  /**
   * Merged result of today's daily forecast and the observed conditions, as built in
   * doInBackgroundJsonParse.
   */
  private Bundle mCurrentWeather;

  private ArrayList<Bundle> mDailyWeatherForecasts;

  private ArrayList<Bundle> mHourlyWeatherForecasts;

  private ArrayList<Bundle> mWeatherAlerts;

  public WeatherParser(Context context) {
    super(context);
  }

  @Override
  protected ParserTask createParserAsyncTask() {
    // Each call returns a new task bound to this parser, which the inherited code uses to parse in
    // the background.
    return new WeatherParserTask(this);
  }

  @Override
  protected void syncTaskData(Bundle data) {
    // The keys must match the ones the task writes. A list the task stored as null, such as empty
    // hourly forecasts or alerts, arrives here as null.
    mCurrentWeather = data.getBundle(WeatherParserTask.CURRENT_WEATHER);
    mDailyWeatherForecasts = data.getParcelableArrayList(WeatherParserTask.DAILY_FORECASTS);
    mHourlyWeatherForecasts = data.getParcelableArrayList(WeatherParserTask.HOURLY_FORECASTS);
    mWeatherAlerts = data.getParcelableArrayList(WeatherParserTask.WEATHER_ALERTS);
  }

  public static String createUrl(String weatherApiKey, double latitude, double longitude, Locale locale) {
    StringBuilder url = new StringBuilder();
    url.append("https://api.wunderground.com/api/").append(weatherApiKey).append("/conditions/alerts/forecast10day/hourly/lang:")
	    .append(getWUndergroundLanguage(locale)).append("/q/").append(latitude).append(',').append(longitude)
	    .append(".json");
    return url.toString();
  }

  public Bundle getCurrentWeather() {
    return mCurrentWeather;
  }

  public ArrayList<Bundle> getDailyWeatherForecasts() {
    return mDailyWeatherForecasts;
  }

  public ArrayList<Bundle> getHourlyWeatherForecasts() {
    return mHourlyWeatherForecasts;
  }

  public ArrayList<Bundle> getWeatherAlerts() {
    return mWeatherAlerts;
  }

  /**
   * The language is matched first, and for en, fr and zh the country then picks a variant: en_GB
   * gives LI, en_US gives EN, fr_CA gives FC, zh_TW gives TW and other zh gives CN.
   */
  private static String getWUndergroundLanguage(Locale displayLocale) {
    String code = displayLocale.getLanguage();
    String country = displayLocale.getCountry();
    if (code.equals("en")) {
      if (country.equals("GB")) {
	code = "LI";
      } else {
	code = "EN";
      }
    } else if (code.equals("fr")) {
      if (country.equals("CA")) {
	code = "FC";
      } else {
	code = "FR";
      }
    } else if (code.equals("zh")) {
      if (country.equals("TW"))
	code = "TW";
      else {
	code = "CN";
      }
    } else if (code.equals("es"))
      code = "SP";
    else if (code.equals("pt"))
      code = "BR";
    else if (code.equals("nl"))
      code = "NL";
    else if (code.equals("el"))
      code = "GR";
    else if (code.equals("nb"))
      code = "NO";
    else if (code.equals("cs"))
      code = "CZ";
    else if (code.equals("da"))
      code = "DK";
    else if (code.equals("de"))
      code = "DL";
    else if (code.equals("ja"))
      code = "JP";
    else if (code.equals("ko"))
      code = "KR";
    else if (code.equals("sv"))
      code = "SW";
    else if (code.equals("uk"))
      code = "UA";
    else if (code.equals("vi")) {
      code = "VU";
    } else {
      // Any language not listed is sent as its upper-cased code, so Italian "it" becomes "IT".
      // Locale.ENGLISH keeps the case mapping independent of the device locale.
      code = code.toUpperCase(Locale.ENGLISH);
    }
    return code;
  }

  private static void putTimestampInBundle(JSONObject json, String key, Bundle bundle, String bundleKey)
	  throws JSONException {
    // An absent key leaves the bundle unchanged rather than storing a default timestamp.
    if (json.has(key)) {
      String timestamp = json.getString(key);
      putTimestampInBundle(timestamp, bundle, bundleKey);
    }
  }

  /**
   * Long.parseLong is not guarded here, so a non-numeric timestamp throws NumberFormatException to
   * the caller. An empty or null string is skipped.
   */
  private static void putTimestampInBundle(String timestamp, Bundle bundle, String bundleKey) {
    if (!TextUtils.isEmpty(timestamp)) {
      long d = Long.parseLong(timestamp);
      // values below this threshold are in seconds, convert them to milliseconds
      if (d < 2000000000L) {
	// Example: 1500000000 seconds becomes 1500000000000 ms, while a value already in milliseconds
	// is far above the threshold and is stored unchanged.
	d *= 1000L;
      }
      bundle.putLong(bundleKey, d);
    }
  }

  @Override
  protected long getHttpCacheMaxAge() {
    // 30 min
    return 1800000L;
  }

  private static class WeatherParserTask extends JsonParserTask {

    public static final String CURRENT_WEATHER = "CurrentWeather";

    public static final String DAILY_FORECASTS = "DailyForecasts";

    public static final String HOURLY_FORECASTS = "HourlyForecasts";

    public static final String WEATHER_ALERTS = "WeatherAlerts";

    public WeatherParserTask(Parser parser) {
      super(parser);
    }

    @Override
    protected Bundle doInBackgroundJsonParse(JSONObject jsonObject) throws JSONException {
      Bundle data = new Bundle();

      JSONObject forecastJson = getJsonObject(jsonObject, "forecast");
      ArrayList<Bundle> dailyForecasts = parseDailyForecast(forecastJson);
      data.putParcelableArrayList(DAILY_FORECASTS, dailyForecasts);

      Bundle currentWeather = new Bundle();
      // putAll on the observed values afterwards overwrites any key shared with today's forecast,
      // such as description or image, while keys only the forecast has, such as the minimum and
      // maximum temperatures, remain.
      if ((dailyForecasts != null) && (dailyForecasts.size() > 0)) {
	Bundle today = dailyForecasts.get(0);
	if (today != null) {
	  currentWeather.putAll(today);
	}
      }
      JSONObject currentJson = getJsonObject(jsonObject, "current_observation");
      Bundle observed = parseCurrentWeather(currentJson);
      if (observed != null) {
	currentWeather.putAll(observed);
      }
      data.putBundle(CURRENT_WEATHER, currentWeather);

      // getJSONArray throws JSONException when the key is absent or not an array, which ends this
      // parse with no result Bundle.
      JSONArray hourlyJson = jsonObject.getJSONArray("hourly_forecast");
      ArrayList<Bundle> hourlyForecasts = parseHourlyForecast(hourlyJson);
      data.putParcelableArrayList(HOURLY_FORECASTS, hourlyForecasts);

      JSONArray alertsJson = jsonObject.getJSONArray("alerts");
      ArrayList<Bundle> alerts = parseAlerts(alertsJson);
      data.putParcelableArrayList(WEATHER_ALERTS, alerts);

      // Coordinates exist only when the observation had a display_location entry that
      // putDoubleCoordInBundle could store.
      double[] coords = currentWeather.getDoubleArray(WeatherBundle.DOUBLE_ARRAY_COORDINATES);
      if (coords != null) {
	if (dailyForecasts != null) {
	  for (Bundle dailyForecast : dailyForecasts) {
	    dailyForecast.putDoubleArray(WeatherBundle.DOUBLE_ARRAY_COORDINATES, coords);
	  }
	}

	if (hourlyForecasts != null) {
	  for (Bundle hourlyForecast : hourlyForecasts) {
	    hourlyForecast.putDoubleArray(WeatherBundle.DOUBLE_ARRAY_COORDINATES, coords);
	  }
	}
      }
      return data;
    }

    private Bundle parseCurrentWeather(JSONObject json) throws JSONException {
      if (json == null) {
	return null;
      }
      Bundle currentWeather = new Bundle();

      putIntFromFloatInBundle(json, "feelslike_c", currentWeather, WeatherBundle.INT_TEMPERATURE_FEELSLIKE);
      putIntFromFloatInBundle(json, "precip_today_metric", currentWeather, WeatherBundle.INT_RAIN_MM);
      putIntFromFloatInBundle(json, "pop", currentWeather, WeatherBundle.INT_PRECIPITATIONS_PROBABILITY);
      putIntFromFloatInBundle(json, "temp_c", currentWeather, WeatherBundle.INT_TEMPERATURE);
      putIntFromFloatInBundle(json, "wind_kph", currentWeather, WeatherBundle.INT_WIND);
      putTimestampInBundle(json, "observation_epoch", currentWeather, WeatherBundle.LONG_TIMESTAMP);

      putStringInBundle(json, "weather", currentWeather, WeatherBundle.STR_DESCRIPTION);

      putWeatherImageInBundle(json, "icon", currentWeather);

      if (json.has("display_location")) {
	JSONObject displayLocationJson = getJsonObject(json, "display_location");
	putDoubleCoordInBundle(displayLocationJson, "latitude", "longitude", currentWeather, WeatherBundle.DOUBLE_ARRAY_COORDINATES);
      }

      if (json.has("relative_humidity")) {
	String relative_humidity = json.getString("relative_humidity");
	// Example: "65%" is cut to "65" and stored as 65.0. A string without '%' is parsed whole, and
	// a value starting with '%' is not cut, fails to parse and leaves the humidity unset.
	int i = relative_humidity.indexOf('%');
	if (i > 0) {
	  relative_humidity = relative_humidity.substring(0, i);
	}
	if (!TextUtils.isEmpty(relative_humidity)) {
	  // A value that is not a number is ignored, so the Bundle simply lacks a humidity entry.
	  try {
	    currentWeather.putFloat(WeatherBundle.INT_HUMIDITY, Float.parseFloat(relative_humidity));
	  }
	  catch (NumberFormatException e) {
	  }
	}
      }
      WeatherBundle.normalize(currentWeather);
      return currentWeather;
    }

    /**
     * Reads forecast.simpleforecast.forecastday. A null forecast object or a missing
     * simpleforecast object yields null instead of an empty list.
     */
    private ArrayList<Bundle> parseDailyForecast(JSONObject json) throws JSONException {
      if (json == null)
	return null;
      JSONObject forecastJson = getJsonObject(json, "simpleforecast");
      if (forecastJson == null)
	return null;
      JSONArray daysJson = forecastJson.getJSONArray("forecastday");
      if (daysJson == null)
	return null;
      ArrayList<Bundle> forecasts = new ArrayList<Bundle>();
      int n = Math.min(daysJson.length(), MAX_DAYS);

      for (int i = 0; i < n; ++i) {
	// Each entry is cast to JSONObject, so an array element of another type throws
	// ClassCastException.
	JSONObject dayJson = (JSONObject) daysJson.get(i);
	if (dayJson != null) {
	  Bundle forecast = new Bundle();
	  putIntFromFloatInBundle(dayJson, "avehumidity", forecast, WeatherBundle.INT_HUMIDITY);
	  putIntFromFloatInBundle(dayJson, "pop", forecast, WeatherBundle.INT_PRECIPITATIONS_PROBABILITY);

	  putStringInBundle(dayJson, "conditions", forecast, WeatherBundle.STR_DESCRIPTION);
	  putWeatherImageInBundle(dayJson, "icon", forecast);
	  // getJSONObject throws JSONException when the nested object is absent, so each of these
	  // sub-objects is needed for the day to parse.
	  JSONObject dateJson = dayJson.getJSONObject("date");
	  if (dateJson != null) {
	    putTimestampInBundle(dateJson, "epoch", forecast, WeatherBundle.LONG_TIMESTAMP);
	  }
	  JSONObject highJson = dayJson.getJSONObject("high");
	  if (highJson != null) {
	    putIntFromFloatInBundle(highJson, "celsius", forecast, WeatherBundle.INT_TEMPERATURE_MAX);
	  }
	  JSONObject lowJson = dayJson.getJSONObject("low");
	  if (lowJson != null) {
	    putIntFromFloatInBundle(lowJson, "celsius", forecast, WeatherBundle.INT_TEMPERATURE_MIN);
	  }
	  JSONObject rainJson = dayJson.getJSONObject("qpf_allday");
	  if (rainJson != null) {
	    putIntFromFloatInBundle(rainJson, "mm", forecast, WeatherBundle.INT_RAIN_MM);
	  }
	  JSONObject snowJson = dayJson.getJSONObject("snow_allday");
	  if (snowJson != null) {
	    putIntFromFloatInBundle(snowJson, "cm", forecast, WeatherBundle.INT_SNOW_CM);
	  }
	  JSONObject windJson = dayJson.getJSONObject("avewind");
	  if (windJson != null) {
	    putIntFromFloatInBundle(windJson, "kph", forecast, WeatherBundle.INT_WIND);
	  }
	  WeatherBundle.normalize(forecast);
	  forecasts.add(forecast);
	}
      }
      return forecasts;
    }

    private ArrayList<Bundle> parseHourlyForecast(JSONArray json) throws JSONException {
      // A null or empty array yields null, not an empty list, and that null is what the caller
      // stores under HOURLY_FORECASTS.
      if ((json == null) || (json.length() == 0)) {
	return null;
      }
      ArrayList<Bundle> forecasts = new ArrayList<Bundle>();
      int n = Math.min(json.length(), MAX_HOURS);
      for (int i = 0; i < n; ++i) {
	JSONObject hourJson = (JSONObject) json.get(i);
	if (hourJson != null) {
	  Bundle forecast = new Bundle();
	  putIntFromFloatInBundle(hourJson, "humidity", forecast, WeatherBundle.INT_HUMIDITY);
	  putIntFromFloatInBundle(hourJson, "pop", forecast, WeatherBundle.INT_PRECIPITATIONS_PROBABILITY);
	  putStringInBundle(hourJson, "condition", forecast, WeatherBundle.STR_DESCRIPTION);
	  putWeatherImageInBundle(hourJson, "icon", forecast);
	  // The hour's timestamp is the epoch field inside the FCTTIME object, scaled to milliseconds
	  // by putTimestampInBundle when it is in seconds.
	  JSONObject dateJson = hourJson.getJSONObject("FCTTIME");
	  if (dateJson != null) {
	    putTimestampInBundle(dateJson, "epoch", forecast, WeatherBundle.LONG_TIMESTAMP);
	  }

	  JSONObject feelsLikeJson = hourJson.getJSONObject("feelslike");
	  if (feelsLikeJson != null) {
	    putIntFromFloatInBundle(feelsLikeJson, "metric", forecast, WeatherBundle.INT_TEMPERATURE_FEELSLIKE);
	  }
	  JSONObject rainJson = hourJson.getJSONObject("qpf");
	  if (rainJson != null) {
	    putIntFromFloatInBundle(rainJson, "metric", forecast, WeatherBundle.INT_RAIN_MM);
	  }
	  JSONObject snowJson = hourJson.getJSONObject("snow");
	  if (snowJson != null) {
	    putIntFromFloatInBundle(snowJson, "metric", forecast, WeatherBundle.INT_SNOW_CM);
	  }
	  JSONObject tempJson = hourJson.getJSONObject("temp");
	  if (tempJson != null) {
	    putIntFromFloatInBundle(tempJson, "metric", forecast, WeatherBundle.INT_TEMPERATURE);
	  }
	  JSONObject windJson = hourJson.getJSONObject("wspd");
	  if (windJson != null) {
	    putIntFromFloatInBundle(windJson, "metric", forecast, WeatherBundle.INT_WIND);
	  }
	  WeatherBundle.normalize(forecast);
	  forecasts.add(forecast);
	}
      }
      return forecasts;
    }

    /**
     * Every alert entry is kept, with no cap like the forecasts have. Entries come in two formats,
     * chosen per entry by the presence of wtype_meteoalarm.
     */
    private ArrayList<Bundle> parseAlerts(JSONArray json) throws JSONException {
      if ((json == null) || (json.length() == 0)) {
	return null;
      }
      ArrayList<Bundle> weatherAlerts = new ArrayList<Bundle>();
      int n = json.length();
      for (int i = 0; i < n; ++i) {
	JSONObject alertJson = (JSONObject) json.get(i);
	Bundle alert = new Bundle();
	if (alertJson.has("wtype_meteoalarm")) {
	  putStringInBundle(alertJson, "level_meteoalarm_description", alert, WeatherAlertBundle.STR_DESCRIPTION);
	  putStringInBundle(alertJson, "description", alert, WeatherAlertBundle.STR_TITLE);

	  // getString throws JSONException when expires is missing from an entry of this format.
	  String endTimestamp = alertJson.getString("expires");
	  if (!TextUtils.isEmpty(endTimestamp)) {
	    try {
	      // The pattern needs a date, a time of day and a zone name, read in English. getTime
	      // gives milliseconds, which lie above the seconds threshold in putTimestampInBundle and
	      // are stored without scaling.
	      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);
	      Date d = formatter.parse(endTimestamp);
	      putTimestampInBundle(String.valueOf(d.getTime()), alert, WeatherAlertBundle.LONG_TIMESTAMP_END);
	    }
	    catch (ParseException e) {
	      Assert.fail(getTag(), e);
	    } 
	  } 
	} else {
	  // Entries of the other format carry the end time as an epoch number under expires_epoch,
	  // which putTimestampInBundle scales from seconds when needed.
	  putStringInBundle(alertJson, "message", alert, WeatherAlertBundle.STR_DESCRIPTION);
	  putStringInBundle(alertJson, "description", alert, WeatherAlertBundle.STR_TITLE);
	  putTimestampInBundle(alertJson, "expires_epoch", alert, WeatherAlertBundle.LONG_TIMESTAMP_END);
	}

	WeatherAlertBundle.normalize(alert);

	weatherAlerts.add(alert);
      }
      return weatherAlerts;
    }

    /**
     * When the key is absent, a null name goes to WeatherUtil.getIconResId, so each Bundle passed
     * here still gets an IMAGEBUNDLE entry holding whatever resource id that lookup returns.
     */
    private void putWeatherImageInBundle(JSONObject json, String key, Bundle bundle) throws JSONException {
      String image = null;
      if (hasKey(json, key)) {
	image = json.getString(key);
      }
      int resId = WeatherUtil.getIconResId(getContext(), image);
      Bundle weatherImage = new Bundle();
      weatherImage.putInt(ImageBundle.INT_RESID, resId);
      bundle.putBundle(WeatherBundle.IMAGEBUNDLE, weatherImage);
    } 
  }
}
